package com.zendetec.desktop

import com.zendetec.shared.drive.GoogleSyncManager
import com.zendetec.drive2.RomSource
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Wires Google Drive backup/restore into the desktop app. */
class DriveBackupManager(
    settings: SettingsManager,
    private val config: ConfigManager,
    private val driveHelper: GoogleDriveHelper,
    private val syncManager: GoogleSyncManager,
    private val githubDesktopHelper: GitHubRomUpdateHelper,
    private val getGitHubDesktopToken: () -> String?,
) : DriveSyncBridge(settings) {

    override suspend fun launchBackgroundTask(onDone: () -> Unit) {
        withContext(Dispatchers.IO) {
            // Failures are logged instead of thrown, so onDone is always called.
            runCatching { runUpdateCheck() }
                .onFailure { driveHelper.logError("Reading the backup before uploading", it) }
        }
        onDone()
    }

    /**
     * A stored account is only used when checkAccount accepts it. Otherwise the user is asked to
     * choose one.
     */
    override suspend fun validAccount(): String? =
        withContext(Dispatchers.IO) { settings.account?.takeIf { syncManager.checkAccount(it) } }
            ?: withContext(Dispatchers.IO) { settings.chooseAccount() }

    override suspend fun refreshSyncView() = syncManager.refresh()
    override suspend fun driveToken(account: String) = syncManager.getToken(account)
    override fun newManifest(): SyncManifest = driveHelper.newManifest(config.dataDir())
    /**
     * Counts only games whose file exists, the same set collectRomSources uploads.
     */
    override fun syncEntries(): Int = config.listGames().count { it.file.isFile }

    override suspend fun buildArchive(out: OutputStream) {
        withContext(Dispatchers.IO) { config.writeArchive(out) }
    }
    override suspend fun setBackupRomList(account: String, filesJson: String): String? = null

    /**
     * A missing or blank repo, or any fetch error, gives null.
     */
    override suspend fun fetchRemoteRomManifest(): String? = runCatching {
        settings.getGithubRepo()?.takeIf { it.isNotBlank() }?.let { repo ->
            githubDesktopHelper.fetchRemoteManifest(repo, getGitHubDesktopToken())
        }
    }.getOrNull()
    override suspend fun readManifest(path: String): String? = driveHelper.readManifest(path)
    override suspend fun writeManifest(path: String, json: String?) {
        driveHelper.writeManifest(path, json)
    }

    override suspend fun applyArchive(stream: InputStream): Int =
        withContext(Dispatchers.IO) { config.readArchive(stream) }

    override suspend fun collectRomSources(): List<RomSource> = withContext(Dispatchers.IO) {
        config.listGames()
            .filter { it.file.isFile }
            .map { game ->
                RomSource(game.name, game.file.length()) { FileInputStream(game.file) }
            }
    }
    override fun isValidRomName(name: String): Boolean {
        // Rejects blank names and absolute paths in either separator style, so a ROM name cannot
        // point outside the data directory.
        if (name.isBlank() || name.startsWith("/") || name.startsWith("\\") || File(name).isAbsolute) return false
        // Splitting on both '/' and '\\' catches "..", for example in "a\\..\\b", whichever
        // separator the name uses.
        return name.split('/', '\\').none { it == ".." }
    }
    override suspend fun writeRomFile(relativePath: String, file: File) {
        // Runs the same path check as isValidRomName, so a bad name fails with
        // IllegalArgumentException before any file is imported.
        require(isValidRomName(relativePath)) { "Invalid ROM path: $relativePath" }
        withContext(Dispatchers.IO) { config.importGame(relativePath, file) }
    }

    /** Waits up to [timeoutMs] for the sync manager to finish its current task, polling every 100 ms. */
    suspend fun awaitSyncIdle(timeoutMs: Long) {
        // When the timeout runs out, this returns normally, so the caller can't tell idle from
        // timed out.
        withTimeoutOrNull(timeoutMs) {
            // The first 300 ms wait comes before polling, so a task that has been started but not
            // yet published in state is not taken as idle.
            delay(300L)
            while (syncManager.state.value.currentTask != null) {
                delay(100L)
            }
        }
    }
}
