/*
 * Checks a remote JSON manifest for a newer build of the running app, downloads the matching
 * package with size and SHA-256 checks, and starts its installer. checkForUpdate fetches the
 * manifest through fetchText, picks the entry keyed by packageType and compares versions with
 * isNewerVersion. Its Available result carries the Release that downloadRelease streams to a .part
 * file before renaming it into place, and launchInstaller takes the resulting file. Platform,
 * package type and whether updates are enabled are computed once, when the object is initialised.
 * Network and parse failures become Offline or null rather than exceptions.
 */
package com.zendetec.desktop

import java.awt.Desktop
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest

object AppUpdater {
    enum class Platform { WINDOWS, MAC, LINUX }

    data class Release(
        val version: String,
        val name: String,
        val url: String,
        val size: Long,
        val sha256: String
    )

    /**
     * Outcome of checkForUpdate. UpToDate also covers an unknown app version, a missing manifest
     * entry and a rejected download URL, while Offline covers both fetch failures and malformed
     * manifests.
     */
    sealed interface UpdateState {
        data class Available(val release: Release) : UpdateState
        data object UpToDate : UpdateState
        data object Offline : UpdateState
    }

    /**
     * Null when the property is unset, for example when running outside a packaged build; updates
     * are then disabled and checkForUpdate reports UpToDate.
     */
    val appVersion: String? = System.getProperty("jpackage.app-version")
    /** Where updates are published; the `perfect.updates.url` property points elsewhere. */
    private val updateHost: String get() = System.getProperty("perfect.updates.url") ?: "https://download.vendor.example/"
    /**
     * Any OS name not starting with windows or mac, including a missing one, is treated as LINUX.
     */
    val platform: Platform = run {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        when {
            os.startsWith("windows") -> Platform.WINDOWS
            os.startsWith("mac") -> Platform.MAC
            else -> Platform.LINUX
        }
    }
    /**
     * True when the edition channel is "store", or on Windows when the Java runtime sits under a
     * WindowsApps folder, matched case-insensitively.
     */
    val isWindowsStore: Boolean =
        EditionConfig.channel == "store" || (platform == Platform.WINDOWS &&
            (System.getProperty("java.home") ?: "").contains("\\WindowsApps\\", ignoreCase = true))
    /**
     * Updates need the hub edition, a non-store install and a known app version; all three must
     * hold.
     */
    val isUpdatesEnabled: Boolean = EditionConfig.isHub && !isWindowsStore && appVersion != null

    /**
     * Key looked up in the manifest's "files" object to choose this machine's package.
     */
    private val packageType: String = when (platform) {
        Platform.WINDOWS -> "windows-msi"
        Platform.MAC -> {
            val arch = System.getProperty("os.arch") ?: ""
            if (arch == "aarch64" || arch == "arm64") "macos-arm64" else "macos-x64"
        }

        // deb is chosen when dpkg exists or rpm is absent, so rpm is used only when /usr/bin/rpm
        // exists and /usr/bin/dpkg does not.
        Platform.LINUX -> if (File("/usr/bin/dpkg").exists() || !File("/usr/bin/rpm").exists()) {
            "linux-deb"
        } else {
            "linux-rpm"
        }
    }

    fun checkForUpdate(): UpdateState {
        val current = appVersion ?: return UpdateState.UpToDate
        val json = runCatching {
            // The timestamp makes each request URL unique, so caches along the way cannot serve a
            // stale manifest.
            fetchText("${updateHost}hub/latest.json?t=${System.currentTimeMillis()}")
        }.getOrElse { return UpdateState.Offline }

        // The returns inside these inline lambdas exit checkForUpdate itself: missing "files" or
        // package entries give UpToDate, while bad JSON or a missing url or sha256 throws and
        // becomes Offline.
        val release = runCatching {
            val root = org.json.JSONObject(json)
            val files = root.optJSONObject("files") ?: return UpdateState.UpToDate
            val pkg = files.optJSONObject(packageType) ?: return UpdateState.UpToDate
            val url = pkg.getString("url")!!
            // Only accept downloads served from the update host.
            if (!url.startsWith(updateHost)) return UpdateState.UpToDate
            // Version falls back to the manifest's top-level version, the name to the URL's last
            // path segment, and size to 0, which later turns off the size check.
            Release(
                version = pkg.optString("version").ifEmpty { root.optString("version") },
                name = pkg.optString("name").ifEmpty { url.substringAfterLast('/') },
                url = url,
                size = pkg.optLong("size"),
                sha256 = pkg.getString("sha256")!!.lowercase(),
            )
        }.getOrElse { return UpdateState.Offline }

        // For example latest "1.10.0" against current "1.9.3" gives Available, because segments
        // compare as numbers.
        return if (isNewerVersion(release.version, current)) UpdateState.Available(release)
        else UpdateState.UpToDate
    }

    /**
     * Segments that are not numbers count as 0, and missing trailing segments count as 0, so "1.2"
     * against "1.2.0" returns false; the first differing segment decides.
     */
    fun isNewerVersion(latest: String, current: String): Boolean {
        fun parts(text: String) = text.split('.').map { it.toIntOrNull() ?: 0 }
        val latestParts = parts(latest)
        val currentParts = parts(current)
        for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
            val latestPart = latestParts.getOrElse(i) { 0 }
            val currentPart = currentParts.getOrElse(i) { 0 }
            if (latestPart != currentPart) return latestPart > currentPart
        }
        return false
    }

    fun downloadRelease(
        release: Release,
        onProgress: (Float) -> Unit,
        isCancelled: () -> Boolean,
    ): File? {
        // Windows always uses the app data folder; other platforms prefer the user's Downloads
        // folder when it exists.
        val dir = if (platform == Platform.WINDOWS) {
            File(DataDirectory.dataDir, "updates")
        } else {
            File(System.getProperty("user.home"), "Downloads").takeIf { it.isDirectory }
                ?: File(DataDirectory.dataDir, "updates")
        }
        dir.mkdirs()
        // Clears earlier files on Windows, such as a previous installer and install script;
        // listFiles returning null skips this.
        if (platform == Platform.WINDOWS) dir.listFiles()?.forEach { it.delete() }

        // Replaces characters not allowed in Windows file names, slashes included, so "a:b.msi"
        // becomes "a_b.msi" and the file stays inside dir.
        val name = release.name.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val target = File(dir, name)
        // Bytes go to the .part file first, so target only appears once every check has passed.
        val part = File(dir, "$name.part")
        return runCatching {
            val connection = (URI(release.url).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
            }
            try {
                check(connection.responseCode in 200..299) { "Check failed." }
                // Progress total is the manifest size when positive, else Content-Length; if that
                // is -1, no progress is reported.
                val total = if (release.size > 0) release.size else connection.contentLengthLong
                val digest = MessageDigest.getInstance("SHA-256")
                var done = 0L
                connection.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked before each read; the thrown error reaches
                            // getOrElse, which deletes the partial file and returns null.
                            if (isCancelled()) error("cancelled")
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            done += read
                            // For example 32 MiB done of 64 MiB reports 0.5; the clamp keeps
                            // values within 0 to 1 if the server sends more than expected.
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                // Lowercase hex, matching the lowercased sha256 stored by checkForUpdate.
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                check(release.size <= 0 || done == release.size) { "size" }
                check(actual == release.sha256) { "sha256" }
                // Removes an existing file first, because renameTo may fail when the target
                // already exists.
                target.delete()
                check(part.renameTo(target)) { "Check failed." }
            } finally {
                connection.disconnect()
            }
            target
        }.getOrElse {
            // Any failure (HTTP status, I/O, size, hash, rename or cancellation) leaves no partial
            // file behind.
            part.delete()
            null
        }
    }

    /**
     * Starts the downloaded installer. Returns true when the installer was started,
     * false when on Linux it was only handed to the desktop, and null on failure.
     * On Windows it waits for this process to stop, installs the MSI, then
     * restarts the app.
     */
    fun launchInstaller(file: File): Boolean? = runCatching {
        when (platform) {
            Platform.WINDOWS -> {
                val script = File(file.parentFile, "install-update.ps1")
                // Paths and the process id reach the script through environment variables rather
                // than its text. It waits up to 120 seconds for this process to exit, runs msiexec
                // passively, then relaunches the app when an executable path was given.
                script.writeText(
                    "\$ErrorActionPreference = 'SilentlyContinue'\n" +
                        "Wait-Process -Id ([int]\$env:PERFECT_PID) -Timeout 120\n" +
                        "\$msi = '\"' + \$env:PERFECT_MSI + '\"'\n" +
                        "Start-Process -FilePath msiexec.exe -ArgumentList \"/i \$msi /passive /norestart\" -Wait\n" +
                        "if (\$env:PERFECT_EXE -and (Test-Path -LiteralPath \$env:PERFECT_EXE)) { Start-Process -FilePath \$env:PERFECT_EXE }"
                )
                val process = ProcessHandle.current()
                val builder = ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-WindowStyle",
                    "Hidden",
                    "-File",
                    script.absolutePath,
                )
                builder.environment().apply {
                    put("PERFECT_PID", process.pid().toString())
                    put("PERFECT_MSI", file.absolutePath)
                    put(
                        "PERFECT_EXE",
                        process.info().command().orElse("").takeIf { it.endsWith(".exe", true) }.orEmpty(),
                    )
                }
                // Output is discarded so the child never blocks on an unread pipe.
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD)
                builder.redirectError(ProcessBuilder.Redirect.DISCARD)
                builder.start()
                // True is returned as soon as PowerShell starts; the install itself waits for this
                // process to end.
                true
            }

            Platform.MAC -> {
                ProcessBuilder("open", file.absolutePath).start()
                true
            }

            Platform.LINUX -> {
                // If xdg-open cannot start, the containing folder is opened instead; both paths
                // return false, and a failure there makes the whole call return null.
                val opened = runCatching {
                    ProcessBuilder("xdg-open", file.absolutePath).start(); true
                }.getOrDefault(false)
                if (!opened) Desktop.getDesktop().open(file.parentFile)
                false
            }
        }
    }.fold({ it }, { null })

    fun openWebsite() {
        // Failures, such as a missing desktop browser, are ignored.
        runCatching { Desktop.getDesktop().browse(URI("https://vendor.example/hub")) }
    }

    /**
     * Throws on a non-2xx status or an I/O error; checkForUpdate turns either into Offline.
     */
    private fun fetchText(url: String): String {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 15000
            setRequestProperty("Accept", "application/json")
        }
        try {
            check(connection.responseCode in 200..299) { "Check failed." }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

}
