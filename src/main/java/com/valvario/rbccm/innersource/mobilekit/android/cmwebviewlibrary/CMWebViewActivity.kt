/*
 * An abstract activity that shows a full-screen WebView behind a splash overlay, with a
 * no-connection dialog and a double-press back exit. onCreate sets up the view, the client, the
 * settings and the title watcher. On a fresh start it loads the URL resolved from the launching
 * intent and fades the splash out; on recreation it hides the splash at once. When a page title
 * matches the not-available error page, displayNoConnectionError blanks the page, restores the
 * splash and shows the dialog, whose Retry button fades the splash and reloads. mBackPressed is
 * shared by onBackPressed and the dialog's key listener, so both use the same TIME_DELAY window.
 */
package com.valvario.rbccm.innersource.mobilekit.android.cmwebviewlibrary

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

abstract class CMWebViewActivity : AppCompatActivity() {
    /**
     * Window in milliseconds for the second back press: a press at t=1000 followed by one at
     * t=2100 exits, since 1000+1200 > 2100, while one at t=2300 does not.
     */
    private val TIME_DELAY = 1200
    public  var defaultUrl = "https://www.webportal.example" //this default url will be opened at first. Make sure it is HTTPS
    
    /**
     *  Main WebView to disply page
     */
    lateinit var mWebView: WebView
    
    private lateinit var mSplashView: FrameLayout

    /**
     * Time of the last counted back press in System.currentTimeMillis units; 0 means none yet, so
     * the first press can never exit.
     */
    private var mBackPressed: Long = 0

    /**
     * Created by setupNoConnectionDialog near the end of onCreate; displayNoConnectionError and
     * onDestroy rely on it being initialized by then.
     */
    private lateinit var mDialog: android.app.AlertDialog

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        mWebView = findViewById(R.id.activity_main_webview)
        mWebView.webViewClient = object : CMWebviewClient(this@CMWebViewActivity) {

        }
        configureWebViewSettings()
        setupChromeClient()
        mSplashView = findViewById(R.id.splashView)

        // A null bundle means a fresh start; on recreation the page is not loaded again here and
        // the splash is hidden straight away.
        if (savedInstanceState == null) {
            //Avoid reloading webview
            mWebView.loadUrl(resolveUrlByIntent(this.intent))
            animateSplashScreen()
        } else {
            mSplashView.visibility = View.GONE
        }
        setupNoConnectionDialog()
        supportActionBar?.hide()

    }

    /**
     * Loads the given url in the WebView
     * @param url String representing the url to load in the WebView
     */
    fun loadUrl(url : String){
        // Stores the url so later resolveUrlByIntent calls with an intent that has no data, such
        // as the Retry button's, load it again.
        defaultUrl = url
        mWebView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        mDialog.dismiss()
    }

    private fun setupChromeClient() {
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Lowercased so the match ignores case; all four words must appear, in any order,
                // anywhere in the title.
                val titleLower = title.toLowerCase()
                if (titleLower.contains("web")
                        && titleLower.contains("page")
                        && titleLower.contains("not")
                        && titleLower.contains("available")) { // no connection: detected from the error page's title
                    Log.d("load error title:", title)
                    this@CMWebViewActivity.displayNoConnectionError()

                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Loads the new intent's data URL, or defaultUrl when it has none; the splash is not shown
        // again for this load.
        mWebView.loadUrl(resolveUrlByIntent(intent))
    }

    private fun configureWebViewSettings() {
        val webSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(true)
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.setAppCachePath(applicationContext.cacheDir.absolutePath)
        webSettings.allowFileAccess = true
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // Checked once at setup: when offline, cached pages are served where present and the
        // network is used only for misses.
        if (!isNetworkAvailable) {
            webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
    }

    private val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // Counts as available only when an active network exists and reports itself connected.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected
        }

    private fun displayNoConnectionError() {
        // Any exception from stopLoading is swallowed so that the error display still goes ahead.
        try{
            mWebView.stopLoading()
        }catch (e: Exception) {
        }

        // Steps back off the failed page in history before blanking the view with about:blank.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        }
        mWebView.loadUrl("about:blank");
        mSplashView.animate().cancel()
        mSplashView.clearAnimation()
        // Cancels any running fade and resets alpha to 1, so the splash fully covers the blank
        // page even if it was mid-animation.
        mSplashView.alpha = 1f
        mSplashView.visibility = View.VISIBLE
        // Skipped once the activity is finishing or destroyed, when its window can no longer host
        // the dialog.
        if(!isFinishing && !isDestroyed){
            mDialog.show()
        }
    }

    private fun setupNoConnectionDialog() {
        val builder = android.app.AlertDialog.Builder(mWebView.context, R.style.AlertDialogTheme)
        with(builder) {
            setTitle("Connection Error")
            setMessage("Please check your connection and try again.")
            // Retry fades the splash again and reloads the launching intent's URL, or defaultUrl
            // when the intent has no data.
            setPositiveButton("Retry") { dialog, which ->
                dialog.dismiss()
                animateSplashScreen()
                mWebView.loadUrl(resolveUrlByIntent(this@CMWebViewActivity.intent))
            }
        }
        mDialog = builder.create()
        mDialog.setCanceledOnTouchOutside(false)

        // A second back press within TIME_DELAY of the recorded one runs the activity's default
        // back handling, bypassing WebView history; otherwise the time is recorded. Returning
        // false lets the dialog handle the key as well.
        mDialog.setOnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mBackPressed + TIME_DELAY > System.currentTimeMillis()) {
                    super.onBackPressed()
                } else {
                    mBackPressed = System.currentTimeMillis()
                }
            }
            false
        }
    }

    private fun animateSplashScreen() {
        mSplashView = findViewById(R.id.splashView)
        // Keeps the splash fully shown for 2.5 s, fades it over 0.4 s, then removes it from layout
        // so it no longer covers the WebView.
        mSplashView.animate()
                .alpha(0f)
                .setStartDelay(2500)
                .setDuration(400)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        mSplashView.visibility = View.GONE
                    }
                })
    }

    /**
     * Sets the background color for the Splash screen.
     * @param backgroundColor Color integer to the set the background to. Uses `context.getColor(R.color.black)` to set color
     * @return `View` representing the background view in the splash screen to set the background to.
     */
    fun setSplashScreenBackgroundColor(backgroundColor: Int) : View {
        // Like setSplashLogo, this reads mSplashView and so works only after onCreate has assigned
        // it.
        val bkg = mSplashView.findViewById<View>(R.id.splashBackground)
        bkg.setBackgroundColor(backgroundColor)
        return bkg
    }

    /**
     * Sets the logo for the splash screen.
     * @param logo `Drawable?` representing the logo.
     * @return `ImageView` representing the logo view holder.
     */
    fun setSplashLogo(logo : Drawable?) : ImageView {
        val logoView = mSplashView.findViewById<ImageView>(R.id.splashLogo)
        logoView.setImageDrawable(logo)
        return logoView
    }

    protected open fun resolveUrlByIntent(intent: Intent?): String {
        var url = defaultUrl
        val intentData = intent?.data
        if (intentData != null) {
            Log.d(TAG, "URL DATA:" + intentData.toString())
            url = intentData.toString()
            Log.d(TAG, url)
        }
        return url
    }

    /*
     * {@inheritDoc}
     */
    override fun onBackPressed() {
        // WebView history is used first; the exit logic applies only when there is no page to go
        // back to.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
            return
        }
        if (mBackPressed + TIME_DELAY > System.currentTimeMillis()) {
            super.onBackPressed()
        } else {
            Toast.makeText(baseContext, "Double tap to exit", Toast.LENGTH_SHORT).show()
        }
        // Recorded on every press that reaches here, so each press starts a fresh window for the
        // next one.
        mBackPressed = System.currentTimeMillis()

    }



    companion object {
        val TAG = "CMWebViewActivity"
    }
}
