/*
 * Loads a portal page into the inherited web view. The URL comes from the launching or newly
 * delivered intent when its scheme and host match the default portal address, and falls back to
 * the default otherwise. Web view state is written to the saved bundle and read back on
 * recreation, so the first load runs only on a fresh start.
 */
package com.valvario.rbccm.rbcinsight

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.valvario.rbccm.innersource.mobilekit.android.cmwebviewlibrary.CMWebViewActivity

class MainActivity : CMWebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //need to wrap, otherwise it reload on screen rotation
        if (savedInstanceState == null) {
            // When recreated, onRestoreInstanceState brings back the page instead.
            loadUrl(resolveUrlByIntent(intent))
        }

        // configure CMWebView settings
        setSplashScreenBackgroundColor(ContextCompat.getColor(this, R.color.rbc_insight_external_background))
        val splashLogo = setSplashLogo(resources.getDrawable(R.mipmap.rbc_insight_external_icon, null))
        splashLogo?.scaleType = ImageView.ScaleType.FIT_XY

        val webSettings = mWebView.settings
        webSettings.userAgentString = webSettings.userAgentString + "/mobi.and.ex"
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        loadUrl(resolveUrlByIntent(intent))
    }

    override fun resolveUrlByIntent(intent: Intent?): String = intent?.data?.takeIf { isPortalUrl(it) }?.let { data ->
        println("URL DATA:$data")
        data.toString().apply { println(this) }
    } ?: DEFAULT_URL

    private fun isPortalUrl(uri: Uri): Boolean {
        val portal = Uri.parse(DEFAULT_URL)
        // Only the scheme and host are compared, case-insensitively, so any path or query on the
        // portal host is accepted.
        return uri.scheme.equals(portal.scheme, ignoreCase = true) &&
            uri.host.equals(portal.host, ignoreCase = true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This bundle is the one onRestoreInstanceState later passes to restoreState.
        mWebView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mWebView.restoreState(savedInstanceState)
    }

    companion object {
        private const val DEFAULT_URL = "https://portal.example/ui/main/dashboard"
    }
}
