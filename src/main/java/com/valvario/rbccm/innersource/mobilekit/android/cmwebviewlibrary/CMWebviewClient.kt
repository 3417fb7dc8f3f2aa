/*
 * A WebViewClient that reports SSL certificate errors in a dialog, sends mailto links to an email
 * app and loads every other URL in the same WebView. Both behaviours are switched by public flags.
 * cmactivity hosts the dialog and starts the email intent; when it is null, neither happens.
 */
package com.valvario.rbccm.innersource.mobilekit.android.cmwebviewlibrary

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.MailTo
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog

open class CMWebviewClient (val cmactivity : Activity ? = null) : WebViewClient() {
    /**
     * Flag indicating whether to handle SSL errors. Defaults to `true`.
     */
    var handleSSL = true

    /**
     * Flag indicating whether to intercept mailto links and handle them as New Email intent. Defaults to `true`.
     */
    var handleMailToLink = true

    /**
     * With handleSSL false nothing runs here, not even the default WebViewClient handling.
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        if(handleSSL){
            // A null error gives a null primaryError and falls to the generic message.
            val msg = when (error?.primaryError) {
                SslError.SSL_EXPIRED -> "SslError : The certificate has expired."
                SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch."
                SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
                SslError.SSL_UNTRUSTED -> "SslError : The certificate authority is not trusted."
                // Reaching this branch means error is non-null, because a null error would have
                // produced a null primaryError.
                SslError.SSL_DATE_INVALID -> "The certificate date range is not valid. \n" +
                        "Valid from ${error!!.certificate.validNotBeforeDate} to ${error.certificate.validNotAfterDate}"
                SslError.SSL_INVALID -> "There is a certificate error."
                else -> {
                    "SSL Error"
                }
            }
            // Without an activity no dialog is shown and the handler is left untouched.
            if (cmactivity != null) {
                val builder = AlertDialog.Builder(cmactivity, R.style.AlertDialogTheme)
                builder.setMessage("SSL CERTIFICATE ERROR \n$msg\n\n${error?.certificate}")
                // Both buttons cancel, so the load never proceeds past a certificate error.
                builder.setPositiveButton("OK") { _, _ -> handler?.cancel() }
                builder.setNegativeButton("cancel") { _, _ -> handler?.cancel() }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url.startsWith("mailto:") && handleMailToLink) {
            val email = MailTo.parse(url)
            val emailIntent = newEmailIntent(email.to, email.subject, email.body, email.cc)
            try {
                // If no app can handle the intent, the exception is ignored and the tap has no
                // visible effect.
                cmactivity?.startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
            }
            // Returning true keeps the WebView from navigating to the mailto URL, and the current
            // page is reloaded.
            view.reload()
            return true
        }

        // Every other URL is loaded in this same WebView and marked handled, so links never open
        // in an external browser.
        view.loadUrl(url)
        return true
    }

    private fun newEmailIntent(address: String? = "", subject: String? = "", body: String? = "", cc: String? = ""): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        // EXTRA_EMAIL and EXTRA_CC take String arrays, so each value is wrapped in a one-element
        // array, and a null address or cc gives an array holding null.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
        intent.putExtra(Intent.EXTRA_TEXT, body)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_CC, arrayOf(cc))
        intent.type = "message/rfc822"
        return intent
    }
}
