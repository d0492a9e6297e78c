package com.torrarex.bridge

import android.webkit.GeolocationPermissions

/** The page's geolocation prompt: the app answers it through [callback] for [origin]. */
class GeolocationPermissionRequest(val origin: String, val callback: GeolocationPermissions.Callback)
