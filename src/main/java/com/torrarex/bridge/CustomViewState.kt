package com.torrarex.bridge

import android.view.View
import android.webkit.WebChromeClient

/** The custom (full screen) view that the page shows, with the callback that hides it. */
class CustomViewState(val view: View?, val callback: WebChromeClient.CustomViewCallback?)
