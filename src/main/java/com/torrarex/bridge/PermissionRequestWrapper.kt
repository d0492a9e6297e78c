package com.torrarex.bridge

import android.webkit.PermissionRequest

/** The page's permission request: the app grants or denies [request]. */
class PermissionRequestWrapper(val request: PermissionRequest)
