/*
 * Tests BridgeWebView alone under Robolectric. The view installs its own WebViewClient and
 * WebChromeClient, which the test takes from its shadow and calls as the engine would.
 * ShadowProgressWebView's shared progress value sets how far a load looks. The cases cover page
 * callbacks, checked loading, asset pages, permission and file prompts, full-screen views and
 * downloads.
 */
package com.torrarex.bridge

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProgressWebView::class])
class BridgeWebViewTest {
    private val context = RuntimeEnvironment.getApplication()
    private val web = BridgeWebView(context, Robolectric.buildAttributeSet().build())
    private val client = shadowOf(web).webViewClient
    private val chrome = shadowOf(web).webChromeClient

    @Test
    fun pageCallbacksFollowTheCurrentPage() {
        var loading = 0
        var loaded = 0
        val errors = mutableListOf<Boolean>()
        web.onLoading = { loading++ }
        web.onLoaded = { loaded++ }
        web.onError = { main, _ -> errors += main }
        web.loadUrl(HOME)
        client.onPageStarted(web, "$HOME/#top", null)
        client.onPageStarted(web, "https://example.com/other", null)
        assertEquals(2, loading)

        // At progress 50 the finish of HOME is expected not to count as loaded.
        ShadowProgressWebView.progress = 50
        client.onPageFinished(web, HOME)
        ShadowProgressWebView.progress = 100
        shadowOf(web).pushEntryToHistory("https://example.com/other")
        // Even at full progress the finish for the other URL is not counted, while the HOME finish
        // after it is.
        client.onPageFinished(web, "https://example.com/other")
        assertEquals(0, loaded)
        client.onPageFinished(web, HOME)
        assertEquals(1, loaded)

        // The logo is a subresource and HOME the page, so the flags come out false then true.
        client.onReceivedError(web, request("$HOME/logo.png"), failure())
        client.onReceivedError(web, request(HOME), failure())
        assertEquals(listOf(false, true), errors)
        // After a main-frame error the next finish is expected not to count; a new start for HOME
        // makes the following finish count again.
        client.onPageFinished(web, HOME)
        assertEquals(1, loaded)
        client.onPageStarted(web, HOME, null)
        client.onPageFinished(web, HOME)
        assertEquals(2, loaded)

        web.loadUrl(HOME)
        // After a fresh loadUrl, a finish reported for the www host is expected to count.
        client.onPageFinished(web, "https://www.example.com/app")
        assertEquals(3, loaded)
    }

    @Test
    fun checkedLoadingRefusesAndReportsABadUrl() {
        val errors = mutableListOf<Pair<Boolean, Int>>()
        web.onError = { main, error -> errors += Pair(main, error.errorCode) }
        // A URL with no host and a file URL are both refused: nothing loads, and each reports a
        // main-frame ERROR_BAD_URL.
        web.loadUrlChecked("https://")
        web.loadUrlChecked("file:///sdcard/page.html")
        assertNull(shadowOf(web).lastLoadedUrl)
        assertEquals(List(2) { Pair(true, WebViewClient.ERROR_BAD_URL) }, errors)
        web.loadUrlChecked(HOME)
        assertEquals(HOME, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun assetPagesAreServedFromTheAppsAssets() {
        // An empty path is expected to open index.html under appassets.androidplatform.net, and
        // files under that host are served from the app's assets.
        web.loadAssetPage("")
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).lastLoadedUrl)
        val script = request("https://appassets.androidplatform.net/assets/app.js")
        val response = client.shouldInterceptRequest(web, script)!!
        assertEquals("text/javascript", response.mimeType)
        assertEquals("console.log('asset');\n", response.data.reader().readText())

        // Once a remote page is loaded, asset requests are expected not to be intercepted.
        web.loadUrl(HOME)
        assertNull(client.shouldInterceptRequest(web, script))
    }

    @Test
    fun permissionPromptsReachTheAppWhichAnswersThePage() {
        val requests = mutableListOf<Any>()
        web.onPermission = { requests += it }
        var allowed = false
        var granted: Array<String>? = null
        // Both prompts are expected to reach onPermission in order, wrapped; answering through a
        // wrapper must reach the callback or request the engine passed in.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", GeolocationPermissions.Callback { _, allow, _ ->
            allowed = allow
        })
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://example.com")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })

        val geolocation = requests[0] as GeolocationPermissionRequest
        geolocation.callback.invoke(geolocation.origin, true, false)
        assertTrue(allowed)
        val permission = (requests[1] as PermissionRequestWrapper).request
        permission.grant(permission.resources)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())
    }

    @Test
    fun fileChooserRequestsReachTheAppWhenItListens() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = intent
        }
        val callback = ValueCallback<Array<Uri>> {}
        // With no onFileChooser set, the prompt is declined by returning false.
        assertFalse(chrome.onShowFileChooser(web, callback, params))

        var request: FileChooserRequest? = null
        web.onFileChooser = { request = it as FileChooserRequest }
        // With a listener, the same intent and callback objects are passed on unchanged.
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        assertSame(intent, request!!.chooserIntent)
        assertSame(callback, request!!.filePathCallback)
    }

    @Test
    fun customViewsGoFullScreenAndBack() {
        val events = mutableListOf<kotlin.Pair<View, Boolean>>()
        var hidden = 0
        web.onFullScreen = { view, shown -> events += view to shown }
        val video = View(context)
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        // A show while a view is already up is expected to end it instead, with a false event and
        // a callback call. So three shows and one hide give shown, hidden, shown, hidden, and two
        // callback calls.
        chrome.onShowCustomView(video, callback)
        chrome.onShowCustomView(video, callback)
        chrome.onShowCustomView(video, callback)
        chrome.onHideCustomView()
        assertEquals(listOf(video to true, video to false, video to true, video to false), events)
        assertEquals(2, hidden)
    }

    @Test
    fun downloadsAreEnqueuedToTheDownloadsFolder() {
        val url = "https://example.com/files/report.pdf"
        // The cookie stored for the URL is expected in the request's Cookie header, next to the
        // user agent.
        CookieManager.getInstance().setCookie(url, "session=1")
        shadowOf(web).downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=\"report.pdf\"",
            "application/pdf", 10)

        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(Uri.parse(url), request.uri)
        // The title comes from the filename in the content disposition, and the file lands in the
        // Download folder.
        assertEquals("report.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        assertTrue(request.requestHeaders.containsAll(listOf(Pair("Cookie", "session=1"), Pair("User-Agent", "TestAgent"))))
        assertTrue(request.destination.path!!.endsWith("/Download/report.pdf"))
    }
}
