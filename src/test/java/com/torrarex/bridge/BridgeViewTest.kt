/*
 * Exercises BridgeView under Robolectric, with ShadowProgressWebView supplying load progress. Each
 * test builds a view, binds it through the helper with callbacks that only count or record, and
 * then drives the web view's clients by hand. The checks cover XML colours, overlay states during
 * loading and errors, restoring saved state and page messages.
 */
package com.torrarex.bridge

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.ProgressBar
import bridge.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowProgressWebView::class])
class BridgeViewTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Unconfined runs a launched coroutine at once on the calling thread, so a handle's reply
     * reaches the web view before the message call returns.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * These totals are fields, so every view bound in one test adds to the same counters.
     */
    private var loading = 0
    private var loaded = 0
    private val errors = mutableListOf<Boolean>()

    /**
     * Passes null for the three arguments after the error callback, which keeps only the
     * main-frame flag.
     */
    private fun bind(
        view: BridgeView,
        state: Bundle? = null,
        url: String = HOME,
        checked: Boolean = false,
        handles: Map<String, Any> = emptyMap(),
        methods: List<String> = emptyList()
    ) = view.bind(state, scope, url, checked, { loading++ }, { loaded++ }, { main, _ -> errors += main },
        null, null, null, handles, methods)

    private fun BridgeView.web() = findViewById<BridgeWebView>(R.id.web_view)!!
    private fun BridgeView.overlay() = findViewById<View>(R.id.overlay)!!
    private fun BridgeView.progress() = findViewById<ProgressBar>(R.id.overlay_progress)!!
    private fun BridgeView.reload() = findViewById<ImageView>(R.id.overlay_reload)!!
    private fun BridgeView.icon() = findViewById<ImageView>(R.id.overlay_icon)!!

    @Test
    fun xmlAttributesColourTheViewAndShowTheIcon() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.overlayColor, "#FF112233")
            .addAttribute(R.attr.overlayIcon, "@drawable/bridge_reload")
            .addAttribute(R.attr.loaderColor, "#FF445566")
            .build()
        val view = BridgeView(context, attrs)
        // In Kotlin 0xFF112233 is a Long, 4279312947, as it passes Int.MAX_VALUE; toInt keeps the
        // low 32 bits, -15654349, the ARGB int the drawables hold.
        val overlayColor = 0xFF112233.toInt()
        assertEquals(overlayColor, (view.background as ColorDrawable).color)
        assertEquals(overlayColor, shadowOf(view.web()).backgroundColor)
        assertEquals(overlayColor, (view.overlay().background as ColorDrawable).color)
        assertEquals(0xFF445566.toInt(), view.reload().imageTintList!!.defaultColor)
        assertEquals(0xFF445566.toInt(), view.progress().indeterminateTintList!!.defaultColor)
        assertEquals(View.VISIBLE, view.icon().visibility)
        assertEquals(View.GONE, view.progress().visibility)

        val plain = BridgeView(context, null)
        assertNull(plain.background)
        assertNull(plain.reload().imageTintList)
        assertEquals(View.GONE, plain.icon().visibility)
        assertEquals(View.GONE, plain.progress().visibility)
    }

    @Test
    fun firstLaunchLoadsHomeBehindTheOverlay() {
        val view = BridgeView(context, null)
        bind(view)
        assertEquals(HOME, shadowOf(view.web()).lastLoadedUrl)
        assertEquals(1, loading)
        assertEquals(View.VISIBLE, view.overlay().visibility)
        assertEquals(View.VISIBLE, view.progress().visibility)
        assertEquals(View.GONE, view.reload().visibility)

        // Robolectric runs no page lifecycle, so the test reports the finish itself; the shadow's
        // progress is 100 by default.
        shadowOf(view.web()).webViewClient.onPageFinished(view.web(), HOME)
        assertEquals(1, loaded)
        assertEquals(View.GONE, view.overlay().visibility)
    }

    @Test
    fun mainFrameErrorOffersReloadAndOtherErrorsHideTheOverlay() {
        val view = BridgeView(context, null)
        bind(view)
        val client = shadowOf(view.web()).webViewClient
        // The helper's requests all say isForMainFrame false, yet the HOME failure is expected as
        // main frame and the stylesheet one not, so the outcome follows the URL.
        client.onReceivedError(view.web(), request(HOME), failure())
        assertEquals(View.VISIBLE, view.overlay().visibility)
        assertEquals(View.VISIBLE, view.reload().visibility)
        assertEquals(View.GONE, view.progress().visibility)
        client.onReceivedError(view.web(), request("$HOME/style.css"), failure())
        assertEquals(View.GONE, view.overlay().visibility)
        assertEquals(listOf(true, false), errors)

        // Moving away first shows that the click reloads the bound home URL, not the current page.
        view.web().loadUrl("https://example.com/elsewhere")
        view.reload().performClick()
        assertEquals(HOME, shadowOf(view.web()).lastLoadedUrl)
    }

    @Test
    fun checkedLaunchAndReloadRefuseABadHomeUrl() {
        val view = BridgeView(context, null)
        // With checked set, a javascript: URL is expected to be refused: nothing loads, reload
        // shows and a main-frame error is recorded.
        bind(view, url = "javascript:alert(1)", checked = true)
        assertEquals(View.VISIBLE, view.reload().visibility)
        view.reload().performClick()
        assertNull(shadowOf(view.web()).lastLoadedUrl)
        assertEquals(listOf(true, true), errors)
    }

    @Test
    fun savedStateIsRestoredInsteadOfLoadingHome() {
        val first = BridgeView(context, null)
        bind(first)
        shadowOf(first.web()).pushEntryToHistory("https://example.com/page2")
        val state = Bundle()
        first.saveState(state)

        val second = BridgeView(context, null)
        bind(second, state)
        assertEquals("https://example.com/page2", second.web().url)
        // Still 1 from the first view: the restored view shows page2 without starting a load.
        assertEquals(1, loading)
        assertEquals(View.GONE, second.overlay().visibility)
    }

    @Test
    fun pageMessagesRunAllowlistedHandlesAndAnswerThePage() {
        val calls = mutableListOf<Any?>()
        val sum = { params: Any? -> calls += params; (params as JSONArray).getInt(0) + params.getInt(1) }
        val view = BridgeView(context, null)
        // Only sum is both allowlisted and backed by a handle: unlisted has a handle but is not in
        // methods, and missing is in methods without one.
        bind(view, handles = mapOf("sum" to sum, "unlisted" to sum), methods = listOf("sum", "missing"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.web().settings.mixedContentMode)
        val native = shadowOf(view.web()).getJavascriptInterface("native")
        // The shadow returns the registered object untyped, so process is found and called by
        // reflection.
        val process = native.javaClass.getMethod("process", String::class.java).apply { isAccessible = true }
        fun send(json: String) = process.invoke(native, json) as Boolean

        // Id 7 and params [2,3] go to sum, which returns 5; the handler puts both into a JSON
        // array, so the page gets onNativeResult(...[7,5]).
        assertTrue(send("""{"id":7,"method":"sum","params":[2,3]}"""))
        assertEquals("onNativeResult(...[7,5])", shadowOf(view.web()).lastEvaluatedJavascript)
        assertFalse(send("""{"id":8,"method":"unlisted","params":[1,1]}"""))
        assertFalse(send("""{"id":9,"method":"missing"}"""))
        assertFalse(send("not json"))
        // One call in all: no refused message reached a handle.
        assertEquals(1, calls.size)
    }
}
