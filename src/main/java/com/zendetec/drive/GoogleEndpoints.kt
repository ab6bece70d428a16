package com.zendetec.drive

/**
 * Google's sign-in and Drive hosts. When the system property `perfect.google.base` is set (for
 * example `http://127.0.0.1:8790`), it takes the place of the scheme and host of every Google URL,
 * so a run can talk to a local stand-in; the paths stay as they are.
 */
object GoogleEndpoints {
    /**
     * Only these three https hosts are rewritten; any other URL, or plain http, passes through
     * unchanged.
     */
    private val googleHost = Regex("^https://(www\\.googleapis\\.com|oauth2\\.googleapis\\.com|accounts\\.google\\.com)")

    /**
     * Trailing slashes on the base are dropped because every remaining path starts with its own
     * slash.
     */
    fun rebase(url: String): String =
        System.getProperty("perfect.google.base")?.let { base -> googleHost.replace(url) { base.trimEnd('/') } } ?: url
}
