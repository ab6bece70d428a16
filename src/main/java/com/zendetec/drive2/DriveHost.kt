package com.zendetec.drive2

import java.io.File

interface DriveHost {
    val store: SettingsStore
    /** Directory for this client's own files. */
    val filesDir: File
    val downloadDir: File
    val accessToken: String?
    /** Whether the current user may use Drive. */
    val isEnabled: Boolean
    fun describeError(error: DriveError): String
    val deviceName: String
    fun invalidateToken(token: String)
    fun describeThrowable(cause: Throwable): String? = null
    /**
     * Defaults to discarding messages unless a host overrides it.
     */
    fun logError(message: String, cause: Throwable?) {}
}
