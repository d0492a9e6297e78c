package com.torrarex.bridge

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// What the web engine hands to BridgeWebView, which Robolectric's web view does not provide.

/** The app's home page in the tests. */
const val HOME = "https://example.com/app"

/** The engine's load progress, which Robolectric leaves at 0. */
@Implements(WebView::class)
class ShadowProgressWebView : ShadowWebView() {
    @Implementation
    protected fun getProgress(): Int = progress

    companion object {
        var progress = 100
    }
}

fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun failure(): WebResourceError = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
}
