/*
 * Hosts web pages or pages bundled in the app assets, and reports their progress, errors,
 * permission prompts, file choosers and full-screen video through callback properties set by the
 * owner. Each load records its target URL in currentUrl, and the WebViewClient compares incoming
 * URLs against it to tell main-page events from those of subresources. Asset pages are served
 * through a WebViewAssetLoader only while assetPage is set by loadAssetPage. Page scripts call
 * native.process, which goes to bridgeCall; attachBridge points that at a new handler. Downloads
 * started by the page are handed to the system DownloadManager.
 */
package com.torrarex.bridge

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.AttributeSet
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import bridge.JsBridge
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@SuppressLint("SetJavaScriptEnabled")
class BridgeWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {
    /**
     * The Boolean is true when the error belongs to the page in currentUrl, and false for a
     * subresource or another frame.
     */
    var onError: ((Boolean, WebResourceError) -> Unit)? = null
    /**
     * Receives either a GeolocationPermissionRequest or a PermissionRequestWrapper, which is why
     * the parameter is Any.
     */
    var onPermission: ((Any) -> Unit)? = null
    var onFileChooser: ((Any) -> Unit)? = null
    var onFullScreen: ((View, Boolean) -> Unit)? = null

    /**
     * Set by a main-page error and cleared when that page starts again, so onLoaded is held back
     * for a page that failed.
     */
    private var loadError = false
    private var assetPage = false
    private var currentUrl = ""

    init {
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        overScrollMode = OVER_SCROLL_NEVER
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true
            allowContentAccess = true
            // File access stays on for file URLs themselves, but scripts from file URLs cannot
            // read other files or other origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The second argument, false, keeps the important priority even while the view is
                // not visible.
                setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            } else {
                @Suppress("DEPRECATION")
                setRenderPriority(WebSettings.RenderPriority.HIGH)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                offscreenPreRaster = true
            }
        }
        setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            startDownload(url, userAgent, contentDisposition, mimetype, contentLength)
        }
        webChromeClient = object : WebChromeClient() {
            // Holds the view and callback of the full-screen view being shown; null when none is
            // shown.
            private var customView: CustomViewState? = null

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                if (origin == null || callback == null) return
                onPermission?.invoke(GeolocationPermissionRequest(origin, callback))
            }

            override fun onHideCustomView() {
                // Does nothing unless a full-screen handler exists and a view is actually being
                // shown.
                if (onFullScreen == null || customView == null) return
                onFullScreen?.invoke(customView?.view!!, false)
                // Tells WebView the custom view is gone, and then clears the state so the next
                // show request is accepted.
                customView?.callback?.onCustomViewHidden()
                customView = null
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                onPermission?.invoke(PermissionRequestWrapper(request))
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (onFullScreen == null) return
                if (customView == null) {
                    customView = CustomViewState(view, callback)
                    onFullScreen?.invoke(customView?.view!!, true)
                } else {
                    onHideCustomView()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning false when there is no handler lets WebView treat the chooser as not
                // handled.
                val fileChooser = onFileChooser ?: return false
                if (filePathCallback == null || fileChooserParams == null) return false
                fileChooser(FileChooserRequest(filePathCallback, fileChooserParams.createIntent()))
                // Returning true means the receiver of FileChooserRequest has to answer
                // filePathCallback itself.
                return true
            }
        }
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // A redirected page finishes under another URL; its original URL is still the one loaded.
                if ((isCurrentUrl(url) || isCurrentUrl(view?.originalUrl)) && isPageLoaded() && !loadError) {
                    onLoaded?.invoke()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Pages other than the loaded one, such as frames, neither reset the error flag
                // nor fire onLoading.
                if (isCurrentUrl(url)) {
                    loadError = false
                    onLoading?.invoke()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                error ?: return
                // For example, if currentUrl is the page and an image on it fails, only
                // onError(false, error) fires and loadError stays unchanged.
                if (isCurrentUrl(request?.url.toString())) {
                    loadError = true
                    onError?.invoke(true, error)
                } else {
                    onError?.invoke(false, error)
                }
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Outside asset pages every request takes the default path, so network pages are
                // never served from assets.
                if (!assetPage || request?.url == null) {
                    return super.shouldInterceptRequest(view, request)
                }
                return assetResponse(request.url)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                val uri = Uri.parse(url)
                if (!assetPage || uri == null) {
                    @Suppress("DEPRECATION")
                    return super.shouldInterceptRequest(view, url)
                }
                return assetResponse(uri)
            }

            private fun assetResponse(uri: Uri): WebResourceResponse? {
                // A null response, for a URL the /assets/ handler does not cover, lets WebView
                // load the request itself.
                val response = assetLoader.shouldInterceptRequest(uri) ?: return null
                // The test is case-insensitive on the end of the whole URL, so a path ending in
                // app.JS is also labelled text/javascript.
                if (uri.toString().endsWith("js", true)) {
                    response.mimeType = "text/javascript"
                }
                return response
            }
        }
        // Registered in init, before any load, so the first page already has the interface.
        addJavascriptInterface(NativeBridge(), "native")
    }

    var onLoading: (() -> Unit)? = null
    var onLoaded: (() -> Unit)? = null

    private val assetLoader: WebViewAssetLoader by lazy {
        WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
            .build()
    }
    private val downloadManager: DownloadManager by lazy {
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }
    /**
     * Until attachBridge runs, every call from the page returns false.
     */
    var bridgeCall: (String) -> Any? = { false }

    fun createHandler(scope: CoroutineScope, handles: Map<String, Any>, methods: List<String>): BridgeHandler =
        BridgeHandler(scope, this, handles, methods)

    /** Makes the handler of the page's `native.process(json)` messages and hands them to it. */
    fun attachBridge(scope: CoroutineScope, handles: Map<String, Any>, methods: List<String>): JsBridge =
        createHandler(scope, handles, methods).also { bridgeCall = it::process }

    /**
     * Must be called where evaluateJavascript may be called; a thrown error resumes the coroutine
     * with it. The result is the string passed to evaluateJavascript's callback.
     */
    suspend fun evaluateForResult(script: String): String? = suspendCoroutine { continuation ->
        try {
            evaluateJavascript(script) { value -> continuation.resume(value) }
        } catch (error: Throwable) {
            continuation.resumeWithException(error)
        }
    }

    override fun loadUrl(url: String) {
        // Clearing assetPage stops asset interception for every later request of this load.
        assetPage = false
        currentUrl = url
        super.loadUrl(url)
        // Fired here at once, and again from onPageStarted when that page starts.
        onLoading?.invoke()
    }

    /** Loads [url] when it is an http or https URL with a host; otherwise reports a main-frame error. */
    fun loadUrlChecked(url: String) {
        if (URLUtil.isNetworkUrl(url) && !Uri.parse(url).host.isNullOrEmpty()) return loadUrl(url)
        onError?.invoke(true, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_BAD_URL
            override fun getDescription(): CharSequence = "Invalid URL: $url"
        })
    }

    fun loadAssetPage(path: String) {
        assetPage = true
        // For example, a blank path gives .../assets/index.html, and docs/a.html gives
        // .../assets/docs/a.html, which the /assets/ handler maps into the app assets.
        currentUrl = "https://appassets.androidplatform.net/assets/${path.ifBlank { "index.html" }}"
        // Calls super.loadUrl so the override does not reset assetPage or currentUrl.
        super.loadUrl(currentUrl)
        onLoading?.invoke()
    }

    /**
     * Both sides go through UrlNormalizer, so equal URLs written in different forms can match; a
     * null url is passed on as it is.
     */
    private fun isCurrentUrl(url: String?): Boolean =
        UrlNormalizer.normalize(currentUrl) == UrlNormalizer.normalize(url)

    /**
     * WebView progress runs from 0 to 100; only a complete page counts as loaded.
     */
    private fun isPageLoaded(): Boolean = progress == 100

    private fun startDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // The page's cookies and user agent go along with the request, so the download is sent
            // with the same session the page used.
            addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
            addRequestHeader("User-Agent", userAgent)
            setTitle(filename)
            setMimeType(mimetype)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // With no Content-Disposition, a URL ending in /report.pdf is saved as report.pdf in
            // the public Downloads folder.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        }
        downloadManager.enqueue(request)
    }

    // Exposed to page scripts under the name "native"
    private inner class NativeBridge {
        /**
         * The cast requires bridgeCall to return a Boolean.
         */
        @JavascriptInterface
        fun process(json: String): Boolean = bridgeCall(json) as Boolean
    }
}
