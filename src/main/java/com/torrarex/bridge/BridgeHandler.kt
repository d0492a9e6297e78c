package com.torrarex.bridge

import bridge.JsBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs the page's `{"id": ..., "method": "name", "params": ...}` messages: an allowlisted method with
 * a handle is called with the params in [scope], and its result goes back to the page as
 * `onNativeResult(id, result)`.
 */
class BridgeHandler(
    private val scope: CoroutineScope,
    private val webView: BridgeWebView,
    private val handles: Map<String, Any>,
    private val methods: List<String>
) : JsBridge {
    override fun process(json: String): Boolean {
        val message = try {
            JSONObject(json)
        } catch (error: JSONException) {
            return false
        }
        val method = message.optString("method")
        if (method !in methods) return false
        @Suppress("UNCHECKED_CAST")
        val handle = handles[method] as? (Any?) -> Any? ?: return false
        val id = message.opt("id")
        val params = message.opt("params")
        scope.launch {
            val reply = JSONArray().put(id).put(JSONObject.wrap(handle(params)))
            webView.evaluateForResult("onNativeResult(...$reply)")
        }
        return true
    }
}
