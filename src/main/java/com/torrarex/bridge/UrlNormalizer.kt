package com.torrarex.bridge

/** The form in which page URLs are compared: without a `#fragment` and a trailing slash. */
object UrlNormalizer {
    fun normalize(url: String?): String = url.orEmpty().substringBefore('#').removeSuffix("/")
}
