/*
 * Robolectric tests for the main activity: start-up web view settings and splash, filtering of
 * links from intents, restoring the page on recreate, the connection error dialog, offline cache
 * mode and back handling. The top-level launch and idle helpers are also used by the library
 * client test. Tests drive the activity through a Robolectric ActivityController and mostly judge
 * results by the URL the web view's shadow reports as last loaded. The main looper is paused, so
 * delayed work runs only when idle is called.
 */
package com.valvario.rbccm.rbcinsight

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The page expected whenever a link is missing or rejected.
 */
const val DASHBOARD = "https://portal.example/ui/main/dashboard"

/**
 * setup runs the activity through create, start, resume and visible; a null intent launches as
 * from the launcher.
 */
fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * Advances the paused main looper's clock and runs tasks due by then; the default of zero runs
 * only tasks already due.
 */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // The overlay shown before the first page and during connection errors.
    private fun MainActivity.splash() = findViewById<View>(R.id.splashView)

    @Test
    fun launchLoadsDashboardAndFadesBrandedSplash() {
        val activity = launch().get()
        val web = activity.mWebView
        assertEquals(DASHBOARD, shadowOf(web).lastLoadedUrl)
        assertFalse(activity.supportActionBar!!.isShowing)
        val background = activity.findViewById<View>(R.id.splashBackground).background as ColorDrawable
        assertEquals(activity.getColor(R.color.rbc_insight_external_background), background.color)
        val logo = activity.findViewById<ImageView>(R.id.splashLogo)
        assertTrue(logo.drawable != null && logo.scaleType == ImageView.ScaleType.FIT_XY)
        val settings = web.settings
        // The agent must be the platform default with a fixed suffix appended.
        assertEquals(WebView(activity).settings.userAgentString + "/mobi.and.ex", settings.userAgentString)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.supportZoom())
        assertTrue(settings.builtInZoomControls && !settings.displayZoomControls)
        assertEquals(WebSettings.LOAD_DEFAULT, settings.cacheMode)
        // The splash is already gone once setup returns, with no looper time advanced.
        assertEquals(View.GONE, activity.splash().visibility)
    }

    // Link to expected page. The host match ignores case, and an accepted link loads exactly as
    // given. Another host, plain http or no link falls back to the dashboard.
    private val links = mapOf(
        "https://PORTAL.example/reports/42" to "https://PORTAL.example/reports/42",
        "https://other.example/ui/main/dashboard" to DASHBOARD,
        "http://portal.example/reports/42" to DASHBOARD,
        null to DASHBOARD,
    )

    // A null link yields a view intent with no data.
    private fun view(link: String?) = Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))

    @Test
    fun linkAtLaunchOpensOnlyPortalPages() {
        // The link is the assertion message, so a failure names its case.
        links.forEach { (link, expected) ->
            assertEquals(link, expected, shadowOf(launch(view(link)).get().mWebView).lastLoadedUrl)
        }
    }

    @Test
    fun newLinkWhileRunningOpensOnlyPortalPages() {
        // One controller is reused, so every newIntent reaches the same running activity.
        val controller = launch()
        links.forEach { (link, expected) ->
            controller.newIntent(view(link))
            assertEquals(link, expected, shadowOf(controller.get().mWebView).lastLoadedUrl)
        }
    }

    @Test
    fun recreateRestoresVisitedPageWithoutSplash() {
        val controller = launch()
        // Makes the shadow report this page as current; it must survive recreate through saved
        // state.
        shadowOf(controller.get().mWebView).pushEntryToHistory("https://portal.example/reports/42")
        controller.recreate()
        val activity = controller.get()
        assertEquals("https://portal.example/reports/42", activity.mWebView.url)
        // A restored activity skips the splash.
        assertEquals(View.GONE, activity.splash().visibility)
    }

    @Test
    fun lostConnectionShowsDialogAndRetryReloads() {
        val activity = launch(view("https://other.example/ui/main/dashboard")).get()
        val web = activity.mWebView
        val chrome = shadowOf(web).webChromeClient
        // An ordinary title must not raise the error dialog.
        chrome.onReceivedTitle(web, "Dashboard")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // This title counts as a lost connection: a blank page loads and the splash returns at
        // full opacity.
        chrome.onReceivedTitle(web, "Web page not available")
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.splash().visibility == View.VISIBLE && activity.splash().alpha == 1f)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Connection Error", shadowOf(dialog).title)
        // Retry closes the dialog; after three seconds of looper time the dashboard is loaded and
        // the splash hidden.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(3)
        assertFalse(dialog.isShowing)
        assertEquals(DASHBOARD, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, activity.splash().visibility)
        // Even with web history available, two full back key presses on the dialog finish the
        // activity.
        shadowOf(web).setCanGoBack(true)
        chrome.onReceivedTitle(web, "Web page not available")
        repeat(2) { listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dialog.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) } }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineStartPrefersCache() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // No active network at launch selects the cache-first mode.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, launch().get().mWebView.settings.cacheMode)
    }

    @Test
    fun backGoesBackAndSecondQuickBackExits() {
        val activity = launch().get()
        val web = shadowOf(activity.mWebView)
        // While history exists, each back press goes back in the web view, with no toast and no
        // exit.
        web.setCanGoBack(true)
        repeat(2) { activity.onBackPressed() }
        assertEquals(2, web.goBackInvocations)
        assertTrue(!activity.isFinishing && ShadowToast.shownToastCount() == 0)
        // With no history, the first back only shows the toast. A second press before any looper
        // time passes finishes the activity.
        web.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals("Double tap to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
