package com.zendetec.desktop

import java.io.File

/**
 * Single source of truth for the app's on-disk data directory.
 * Honours a `-Dperfect.data` override; otherwise uses
 * `%APPDATA%\...` when set, `~/Library/Application Support/...` (macOS),
 * or `~/.local/share/...`.
 */
object DataDirectory {

    /**
     * Lazy, so the properties and environment are read once and the result is fixed for the
     * process.
     */
    val dataDir: File by lazy { defaultDataDir() }

    /** Returns a subdirectory under [dataDir], creating it on first access. */
    fun resolveSubdir(name: String): File {
        val dir = File(dataDir, name)
        // The mkdirs result is ignored. An existing directory is fine, and creation failure shows
        // up only when the directory is used.
        dir.mkdirs()
        return dir
    }

    private fun defaultDataDir(): File {
        // An explicit -Dperfect.data path wins over every platform default.
        System.getProperty("perfect.data")?.let { return File(it) }
        val win = System.getenv("APPDATA")
        // APPDATA is checked before os.name, so any OS with APPDATA set uses this location.
        if (win != null) return File(win, "IGS Perfect Apps/Perfect Desktop")
        val mac = File(System.getProperty("user.home"),
            "Library/Application Support/IGS Perfect Apps/Perfect Desktop")
        return if (System.getProperty("os.name").startsWith("Mac", ignoreCase = true)) {
            mac
        } else {
            File(System.getProperty("user.home"), ".local/share/perfect-desktop")
        }
    }
}
