/*
 * Robolectric tests for the client the activity installs on its web view, covering SSL error
 * dialogs and mailto links. Each test starts the app's main activity through the shared launch
 * helper and reads the client back from the web view's shadow, so it checks the client actually in
 * use rather than a new one. SSL cases are judged by the latest dialog and by which handler method
 * was called. Mailto cases are judged by the next started activity and by what the shadow says was
 * loaded.
 */
package com.valvario.rbccm.innersource.mobilekit.android.cmwebviewlibrary

import android.content.DialogInterface
import android.content.Intent
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.valvario.rbccm.rbcinsight.idle
import com.valvario.rbccm.rbcinsight.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CMWebviewClientTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own launched activity, web
     * view and client.
     */
    private val activity = launch().get()
    private val web = activity.mWebView
    private val client = shadowOf(web).webViewClient as CMWebviewClient

    /**
     * Records whether the client called proceed or cancel; the empty start value means neither has
     * been called yet.
     */
    private class Handler : SslErrorHandler() {
        var answer = ""
        override fun proceed() { answer = "proceed" }
        override fun cancel() { answer = "cancel" }
    }

    @Test
    fun sslErrorIsShownAndCancelled() {
        // The certificate is valid from the epoch to 86,400,000 ms later, which is one day.
        val certificate = SslCertificate("portal.example", "Test CA", Date(0), Date(86_400_000))
        // Each error code maps to a fragment the dialog message must contain. The SSL_DATE_INVALID
        // text is built from the same two Dates, so the message must render them as Date.toString
        // does.
        mapOf(
            SslError.SSL_EXPIRED to "The certificate has expired.",
            SslError.SSL_IDMISMATCH to "Hostname mismatch",
            SslError.SSL_NOTYETVALID to "not yet valid",
            SslError.SSL_UNTRUSTED to "authority is not trusted",
            SslError.SSL_DATE_INVALID to "Valid from ${Date(0)} to ${Date(86_400_000)}",
            SslError.SSL_INVALID to "There is a certificate error.",
        ).forEach { (code, text) ->
            client.onReceivedSslError(web, Handler(), SslError(code, certificate, "https://portal.example"))
            // getLatestDialog returns the most recently shown dialog, so each pass reads the
            // dialog for its own error.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(text, dialog.findViewById<TextView>(android.R.id.message)!!.text.contains(text))
        }
        // Both buttons must end in cancel, so neither choice in the dialog lets the page go past
        // the certificate error.
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).forEach { button ->
            val handler = Handler()
            client.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, certificate, "https://portal.example"))
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // Drains the main looper so work posted by the click runs before the answer is
            // checked.
            idle()
            assertEquals("cancel", handler.answer)
        }
        // With handleSSL off, no new dialog may appear, so the latest dialog must still be this
        // same object.
        val shown = ShadowDialog.getLatestDialog()
        client.handleSSL = false
        client.onReceivedSslError(web, Handler(), SslError(SslError.SSL_EXPIRED, certificate, "https://portal.example"))
        assertSame(shown, ShadowDialog.getLatestDialog())
    }

    @Test
    fun mailtoLinkStartsEmailOtherLinksLoad() {
        // The subject, body and cc query parameters are each expected as separate extras on the
        // send intent.
        val mailto = "mailto:desk@portal.example?subject=Note&body=Hello&cc=team@portal.example"
        assertTrue(client.shouldOverrideUrlLoading(web, mailto))
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf("desk@portal.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("team@portal.example"), email.getStringArrayExtra(Intent.EXTRA_CC))
        assertEquals("Note", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_TEXT))
        // After handing off the email, the client reloads the web view exactly once.
        assertEquals(1, shadowOf(web).reloadInvocations)
        client.shouldOverrideUrlLoading(web, "https://portal.example/reports")
        assertEquals("https://portal.example/reports", shadowOf(web).lastLoadedUrl)
        // With strict checking, startActivity fails when nothing resolves the intent; the call
        // must still return true without throwing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, mailto))
        // With mailto handling off, the link is loaded like any other URL and no activity is
        // started.
        client.handleMailToLink = false
        client.shouldOverrideUrlLoading(web, mailto)
        assertEquals(mailto, shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
