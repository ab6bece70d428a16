package com.zendetec.desktop

import com.zendetec.drive2.BackupManager
import com.zendetec.drive2.DriveActivity
import com.zendetec.drive2.RomSource
import com.zendetec.drive2.DriveState
import com.zendetec.drive.ZipArchive
import com.zendetec.desktop.resources.getString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream

/** Wires Google Drive backup/restore into the desktop app. */
class DriveBackupManager(
    val library: RomLibrary,
    driveEnabled: () -> Boolean,
    private val onDone: () -> Unit,
    val googleSignIn: GoogleSignIn,
    val isLinkedElsewhere: () -> Boolean
) {
    val dataDir = library.dataDir
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others; work
     * starts on Dispatchers.Default, and each blocking file or network step switches to
     * Dispatchers.IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The bridge receives this manager and the enabled check, and it serves as the BackupManager
     * host below.
     */
    private val driveHelper = DriveBridge(this, driveEnabled)

    /**
     * Archive writing and reading go through buildArchive and applyArchive. When the platform has
     * no store listing, localRoms reports no ROMs and any ROM file passed to romImporter is
     * deleted instead of imported. Applying an archive or importing a ROM invokes onDone.
     */
    private val syncManager: BackupManager =
        BackupManager(
            host = driveHelper,
            scope = scope,
            driveConfig = library.platform.drive,
            saveArchive = library.backupArchive,
            zipWriter = { out -> buildArchive(out) },
            zipReader = { input ->
                applyArchive(input).also { onDone() }
            },
            localRoms = {
                if (!library.platform.hasStoreListing()) emptyList()
                else collectRomSources()
            },
            romImporter = { name, file ->
                if (!library.platform.hasStoreListing()) file.delete()
                else writeRomFile(name, file).also { onDone() }
            },
            tokenRevoker = { revokeAndSignOut(it) },
            fingerprinter = ::progressFingerprint
        ).also { created ->
            if (!library.platform.hasStoreListing() && created.stateView.value.includeRoms) {
                // A stored includeRoms flag is switched off here, so saved settings cannot ask for
                // ROMs that localRoms never supplies on such platforms.
                created.setIncludeRoms(false)
            }
        }

    val state: StateFlow<DriveState> get() = syncManager.stateView

    fun isSignInConfigured(): Boolean = googleSignIn.clientConfig.isEnabled()

    /**
     * Sets the CONNECTING phase, then tries a stored token before interactive authorization.
     * Because runCatching turns a getAccessToken failure into null, that failure falls through to
     * authorize. The callback receives null or an error string and runs on a Default-pool thread.
     * Only the interactive path logs an analytics event.
     */
    fun signIn(callback: (String?) -> Unit) {
        scope.launch {
            syncManager.setPhase(DriveActivity.CONNECTING)
            val storedToken = runCatching { withContext(Dispatchers.IO) { googleSignIn.getAccessToken() } }.getOrNull()
            if (storedToken != null) {
                callback(syncManager.signIn(storedToken))
                return@launch
            }
            val grant = runCatching { withContext(Dispatchers.IO) { googleSignIn.authorize() } }
            // onFailure is inline, so return@launch leaves the whole coroutine after the phase is
            // reset and the error is described.
            grant.onFailure {
                syncManager.setPhase(null)
                driveHelper.logError("Sign-in failed", it)
                callback(syncManager.describeError(it))
                return@launch
            }
            // Failure already returned above, so getOrThrow yields the grant here; a null result
            // from signIn counts as connected in the analytics event.
            val error = syncManager.signIn(grant.getOrThrow())
            DesktopAnalytics.logEvent(
                if (error == null) "drive_connected" else "drive_connect_failed",
                "console" to library.platform.id
            )
            callback(error)
        }
    }

    fun signOut() { googleSignIn.signOut() }
    fun disconnect() { syncManager.clearSavedState() }
    fun setAutoBackup(enabled: Boolean) { syncManager.setAutoBackup(enabled) }
    fun setIncludeRoms(enabled: Boolean) { syncManager.setIncludeRoms(enabled) }
    fun setRestorePrompt(enabled: Boolean) { syncManager.setRestorePrompt(enabled) }
    fun setDeleteFromDrive(enabled: Boolean) { syncManager.setDeleteFromDrive(enabled) }
    fun dismissCurrentVersion() { syncManager.dismissCurrentVersion() }
    fun refresh() { syncManager.refreshDriveStatus() }
    fun cancelConnect() { googleSignIn.cancelPending() }
    fun retryUpload() { syncManager.retryUpload() }
    fun flush() { syncManager.scheduleAutoBackup() }

    /**
     * On the JAR platform, the base file is refreshed on IO before uploading, and any error from
     * that refresh is discarded. Either way the upload runs in a launched coroutine, so this
     * returns before the callback fires.
     */
    fun backup(callback: (String?) -> Unit) {
        val run = { backupWithCallback(callback) }
        if (library.platform != ConsoleType.JAR) {
            run()
            return
        }
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { refreshBaseFile() } }
            run()
        }
    }

    fun restore(callback: (String?) -> Unit) {
        syncManager.downloadBackup { reportRestore(callback, it) }
    }

    /**
     * The deletion always targets Drive as well, because fromDrive is fixed to true.
     */
    fun deleteRoms(names: Collection<String>, callback: (String?) -> Unit) {
        syncManager.deleteRoms(names, fromDrive = true, callback)
    }

    /**
     * Blocks the calling thread for at most timeoutMs, 30 s by default. A timeout returns
     * silently, while exceptions from refreshBaseFile are not caught here.
     */
    fun refreshBaseFileBlocking(timeoutMs: Long = 30_000) {
        runBlocking {
            withTimeoutOrNull(timeoutMs) { withContext(Dispatchers.IO) { refreshBaseFile() } }
        }
    }

    /**
     * Returns without work when there is no access token or no backup on Drive. The download is
     * skipped when the base file exists and its stamp matches the latest version: a stamp of "7"
     * against version 7 returns, but version 8 downloads. The stamp is written only after the copy
     * succeeds, so a failed copy is retried on the next call. The temporary file is removed in
     * every case.
     */
    private fun refreshBaseFile() {
        val token = driveHelper.accessToken ?: return
        val client = ZipArchive(token, library.platform.drive)
        val entry = client.getLatestBackup() ?: return
        // The ".version" stamp next to the base file records which release is installed.
        val stamp = File(library.jarBackup.backupFile.path + ".version")
        if (library.jarBackup.backupFile.isFile && stamp.isFile && stamp.readText().trim() == entry.version.toString()) return
        val destination = File(driveHelper.downloadDir, "drive-base.zip")
        try {
            client.downloadFile(entry.id, destination)
            library.jarBackup.backupFile.parentFile.mkdirs()
            destination.copyTo(library.jarBackup.backupFile, overwrite = true)
            stamp.writeText(entry.version.toString())
        } finally {
            destination.delete()
        }
    }

    private fun revokeAndSignOut(token: String) {
        // The token is revoked and the account signed out only while no other console is linked to it.
        if (!isLinkedElsewhere()) { ZipArchive.revokeToken(token); signOut() }
    }

    /**
     * On JAR the fingerprint comes from jarBackup and ignores the file argument.
     */
    private fun progressFingerprint(file: File): String =
        if (library.platform == ConsoleType.JAR) library.jarBackup.fingerprint() else library.backupArchive.computeFingerprint(file)

    private fun backupWithCallback(callback: (String?) -> Unit) {
        scope.launch { reportBackup(callback, syncManager.uploadBackup(userInitiated = true)) }
    }

    /**
     * Backups reported here are always tagged manual, since only the user-initiated upload path
     * calls this.
     */
    private fun reportBackup(callback: (String?) -> Unit, error: String?) {
        DesktopAnalytics.logEvent(
            "drive_backup",
            "console" to library.platform.id,
            "manual" to true,
            "ok" to (error == null)
        )
        callback(error)
    }

    private fun reportRestore(callback: (String?) -> Unit, error: String?) {
        DesktopAnalytics.logEvent(
            "drive_restore",
            "console" to library.platform.id,
            "ok" to (error == null)
        )
        callback(error)
    }

    /**
     * The onDone parameter shadows the constructor's onDone, so only the passed callback runs. A
     * refresh failure is logged and swallowed before it is called.
     */
    suspend fun launchBackgroundTask(onDone: () -> Unit) {
        withContext(Dispatchers.IO) {
            runCatching { refreshBaseFile() }
                .onFailure { driveHelper.logError("Reading the backup before uploading", it) }
        }
        onDone()
    }

    /**
     * Counts only library games whose file currently exists as a regular file.
     */
    fun syncEntries(): Int = library.listGames().count { it.file.isFile }

    suspend fun buildArchive(out: OutputStream) {
        withContext(Dispatchers.IO) { library.writeArchive(out) }
    }

    suspend fun applyArchive(stream: InputStream): Int =
        withContext(Dispatchers.IO) { library.readArchive(stream) }

    /**
     * File sizes are read at listing time. Each call of the stream lambda opens a new
     * FileInputStream, which its caller has to close.
     */
    suspend fun collectRomSources(): List<RomSource> = withContext(Dispatchers.IO) {
        library.listGames()
            .filter { it.file.isFile }
            .map { game ->
                RomSource(game.name, game.file.length()) { FileInputStream(game.file) }
            }
    }
    /**
     * Rejects blank names, leading separators, absolute paths and any ".." segment, splitting on
     * both separators. "snes/a.sfc" passes, while "x\\..\\y" yields segments x, .., y and fails.
     */
    fun isValidRomName(name: String): Boolean {
        if (name.isBlank() || name.startsWith("/") || name.startsWith("\\") || File(name).isAbsolute) return false
        return name.split('/', '\\').none { it == ".." }
    }
    suspend fun writeRomFile(relativePath: String, file: File) {
        // An invalid name throws IllegalArgumentException before any file work.
        require(isValidRomName(relativePath)) { "Invalid ROM path: $relativePath" }
        withContext(Dispatchers.IO) { library.importGame(relativePath, file) }
    }

    /** Waits up to [timeoutMs] for the sync manager to finish its current task, polling every 100 ms. */
    suspend fun awaitSyncIdle(timeoutMs: Long) {
        withTimeoutOrNull(timeoutMs) {
            // Even when already idle, this waits at least 300 ms. A timeout ends the wait without
            // reporting whether the task finished.
            delay(300L)
            while (syncManager.stateView.value.busy != null) {
                delay(100L)
            }
        }
    }

    companion object {
        /**
         * Chooses the success or failure title and message, escapes them and embeds them in a
         * self-contained HTML page. trimMargin strips each line up to its leading '|'.
         */
        fun buildPage(success: Boolean): String {
            val title = getString(if (success) 588 else 590)
            val message = getString(if (success) 589 else 591)
            return """<!doctype html><html><head><meta charset="utf-8"><title>Perfect Hub</title>
                |<style>body{font-family:system-ui,sans-serif;background:#f4f1ea;color:#222;display:flex;align-items:center;justify-content:center;height:100vh;margin:0}
                |main{background:#fff;padding:40px 48px;border-radius:12px;box-shadow:0 4px 20px #0002;text-align:center;max-width:420px}
                |h1{font-size:22px;margin:0 0 12px}p{margin:0;color:#555;line-height:1.5}</style></head>
                |<body><main><h1>${escapeHtml(title)}</h1><p>${escapeHtml(message)}</p></main></body></html>""".trimMargin()
        }

        /**
         * The ampersand is replaced first so that entities produced later are not escaped again;
         * "a<b" becomes "a&lt;b".
         */
        private fun escapeHtml(value: String) =
            value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }
}
