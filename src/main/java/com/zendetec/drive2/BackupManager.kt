/*
 * Backs up app data to Drive as a zip archive, mirrors ROM files in both directions, and keeps a
 * persisted settings store in step with a MutableStateFlow that the UI reads through stateView.
 * Each network operation goes through runWithPhase, which shows a busy phase, gets an access
 * token, builds a client with clientFactory and runs the work on the dispatcher. It then turns any
 * failure into display text and clears the busy phase. Most Drive-touching work holds one Mutex,
 * so these operations run one after another. The upload path decides whether to upload by
 * comparing the remote archive version with last_version and the local fingerprint with
 * last_fingerprint.
 */
package com.zendetec.drive2

import com.zendetec.drive.ArchiveInfo
import com.zendetec.drive.CloudStorage
import com.zendetec.drive.DriveConfig
import com.zendetec.drive.DriveHttpException
import com.zendetec.drive.ZipArchive
import com.zendetec.backup.SaveArchive
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.UnknownHostException
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Coordinates Drive backup and ROM mirroring.
 *
 * Storage, package data and UI status remain outside this class; platform callbacks are injected
 * through the constructor.
 */
internal class BackupManager(
    private val host: DriveHost,
    private val scope: CoroutineScope,
    driveConfig: DriveConfig,
    private val saveArchive: SaveArchive,
    private val zipWriter: suspend (OutputStream) -> Unit,
    private val zipReader: suspend (InputStream) -> Int,
    private val localRoms: suspend () -> List<RomSource>,
    private val romImporter: suspend (String, File) -> Unit,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clientFactory: (String) -> CloudStorage = { ZipArchive(it, driveConfig) },
    private val tokenRevoker: (String) -> Unit = ZipArchive::revokeToken,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val fingerprinter: (File) -> String = saveArchive::computeFingerprint,
) {
    private val prefs = host.store
    // Locks the Drive operations so they run one at a time. A kotlinx Mutex is not reentrant, so
    // code already holding it must not call withLock again in the same coroutine. That is why
    // follow-up work such as fetchRoms is launched separately.
    private val mutex = Mutex()
    // Stored sentinels become null here. A last_sync_at of 0 gives lastSyncAt = null, and a
    // dismissed_version of -1 gives dismissedVersion = null.
    private val state = MutableStateFlow(
        DriveState(
            account = prefs.getString("account"),
            autoBackup = prefs.getBoolean("auto_backup", true),
            includeRoms = prefs.getBoolean("include_roms", true),
            lastSyncAt = prefs.getLong("last_sync_at", 0L).takeIf { it > 0L },
            promptEnabled = prefs.getBoolean("restore_prompt", true),
            dismissedVersion = prefs.getLong("dismissed_version", -1L).takeIf { it >= 0L },
            deleteFromDrive = prefs.getBoolean("delete_from_drive", true),
            driveRoms = parseRoms(prefs.getString("drive_roms")),
        ),
    )
    val stateView: StateFlow<DriveState> = state.asStateFlow()
    // Created once and persisted, so later instances reuse the same id. It is sent with every
    // saved backup.
    private val deviceId: String =
        prefs.getString("device_id") ?: UUID.randomUUID().toString().also { id ->
            prefs.edit { putString("device_id", id) }
        }

    // Runs after the property initializers, so state and deviceId are already set.
    // refreshDriveStatus applies the same enabled/account guard on its own.
    init {
        if (host.isEnabled && state.value.account != null) checkDriveConnection()
        refreshDriveStatus()
    }

    // The -1 default maps to null. An automatic upload therefore treats any remote version as
    // unknown until a version has been recorded.
    private fun readLastVersion(): Long? { val stored = prefs.getLong("last_version", -1L); return stored.takeIf { it >= 0L } }
    private fun readFilesDir(): File = host.filesDir
    private fun errorText(error: DriveError): String = host.describeError(error)

    fun setPhase(phase: DriveActivity?) = state.update { it.copy(busy = phase) }

    // Returns null on success or the error text on failure. It does not take the mutex. A null
    // token fails at once with the NO_ACCESS text.
    suspend fun signIn(accessToken: String?): String? {
        var error: String? = null
        try {
            if (accessToken == null) throw IllegalStateException(errorText(DriveError.NO_ACCESS))
            // If the lookup returns null, sign-in fails with the UNKNOWN_ACCOUNT error text and
            // nothing is stored.
            val email = withContext(dispatcher) { clientFactory(accessToken).getAccountEmail() }
                ?: throw IllegalStateException(errorText(DriveError.UNKNOWN_ACCOUNT))
            prefs.edit { putString("account", email) }
            state.update { it.copy(account = email, needsReconnect = false, lastError = null) }
        } catch (e: Throwable) {
            error = describeError(e)
        }
        // Busy is cleared on both the success and the failure path.
        setPhase(null)
        // The connection check and the list of games on Drive run only after a successful
        // sign-in, once busy has been cleared.
        if (error == null) { checkDriveConnection(); fetchRoms {} }
        return error
    }

    // Blocks the calling thread. It returns false only for HTTP 401. Any other DriveHttpException
    // status, such as 403, counts as a working account. Exceptions of other types propagate to the
    // caller.
    fun checkAccount(accessToken: String): Boolean = try {
        clientFactory(accessToken).getAccountEmail()
        true
    } catch (e: DriveHttpException) {
        e.statusCode != 401
    }

    // The token is revoked before the account keys are removed. device_id, dismissed_version and
    // the four toggle settings stay in the store. The new state keeps only the four toggles, and
    // every other field takes DriveState's defaults.
    fun clearSavedState() {
        scope.launch {
            mutex.withLock {
                withContext(dispatcher) { host.accessToken?.let(tokenRevoker) }
                prefs.edit {
                    remove("account")
                    remove("last_version")
                    remove("last_fingerprint")
                    remove("last_sync_at")
                    remove("drive_roms")
                    remove("excluded_roms")
                }
                state.value = DriveState(autoBackup = state.value.autoBackup, includeRoms = state.value.includeRoms, promptEnabled = state.value.promptEnabled, deleteFromDrive = state.value.deleteFromDrive)
            }
        }
    }

    fun setAutoBackup(enabled: Boolean) {
        prefs.edit { putBoolean("auto_backup", enabled) }
        state.update { it.copy(autoBackup = enabled) }
    }

    fun setDeleteFromDrive(enabled: Boolean) {
        prefs.edit { putBoolean("delete_from_drive", enabled) }
        state.update { it.copy(deleteFromDrive = enabled) }
    }

    fun setRestorePrompt(enabled: Boolean) {
        prefs.edit { putBoolean("restore_prompt", enabled) }
        state.update { it.copy(promptEnabled = enabled) }
    }

    // Does nothing until a remote archive has been seen.
    fun dismissCurrentVersion() {
        val version = state.value.remote?.version ?: return
        prefs.edit { putLong("dismissed_version", version) }
        state.update { it.copy(dismissedVersion = version) }
    }

    // Not under the mutex. A missing stored fingerprint, for example after retryUpload, always
    // compares unequal, so pendingUpload becomes true.
    fun refreshDriveStatus() {
        if (!host.isEnabled || state.value.account == null) return
        scope.launch {
            val pending = withContext(dispatcher) {
                fingerprinter(readFilesDir()) != prefs.getString("last_fingerprint")
            }
            state.update { it.copy(pendingUpload = pending) }
        }
    }

    // Enabling starts an automatic backup so local ROMs get uploaded. Disabling starts nothing.
    fun setIncludeRoms(enabled: Boolean) {
        prefs.edit { putBoolean("include_roms", enabled) }
        state.update { it.copy(includeRoms = enabled) }
        if (enabled) scheduleAutoBackup()
    }

    // Only asks for the account email. With the default showError, a failure lands in lastError,
    // and a 401 also sets needsReconnect.
    fun checkDriveConnection() {
        scope.launch { mutex.withLock { runWithPhase(DriveActivity.CHECKING) { client -> client.getAccountEmail() } } }
    }

    // The upload result is discarded. Because userInitiated is false, errors are shown through
    // lastError.
    fun scheduleAutoBackup() {
        val current = state.value
        if (!host.isEnabled || current.account == null || !current.autoBackup || current.needsReconnect) return
        scope.launch { uploadBackup(userInitiated = false) }
    }

    // Names that now exist on Drive are removed from the excluded set, compared
    // case-insensitively. For example, an excluded "game.gba" is removed once Drive lists
    // "Game.GBA".
    fun fetchRoms(onLoaded: (String?) -> Unit) {
        scope.launch {
            val error = mutex.withLock {
                runWithPhase(DriveActivity.CHECKING, showError = true) { client ->
                    val drive = listDriveRoms(client)
                    saveExcludedRoms(readExcludedRoms().filterNot { excluded -> drive.any { it.name.equals(excluded, true) } }.toSet())
                    saveDriveRoms(drive)
                }
            }
            onLoaded(error)
        }
    }

    // A user-initiated run returns its error without writing lastError. ROMs are uploaded before
    // the archive.
    suspend fun uploadBackup(userInitiated: Boolean): String? {
        return mutex.withLock {
            runWithPhase(DriveActivity.UPLOADING, showError = !userInitiated) { client ->
                if (state.value.includeRoms) uploadRoms(client)
                val remote = client.getLatestBackup()
                // An automatic run stops when Drive holds a version other than the last known one
                // and flags newerOnDrive instead. For example, with last_version 3 and remote
                // version 4, nothing is uploaded. A user-initiated run skips this check and
                // uploads anyway.
                if (!userInitiated && remote != null && remote.version != readLastVersion()) {
                    state.update { it.copy(remote = remote, newerOnDrive = true) }
                    return@runWithPhase
                }
                val fp = fingerprinter(readFilesDir())
                // Uploads when the user asked, when Drive has no archive, or when the fingerprint
                // changed. It passes the existing archive id, or null when there is none.
                if (userInitiated || remote == null || fp != prefs.getString("last_fingerprint")) {
                    // Uses a fixed temp name that is deleted even on failure. saveLastBackup runs
                    // only after saveBackup returns.
                    val temp = File(host.downloadDir, "drive-upload.zip")
                    try {
                        temp.outputStream().use { out -> zipWriter(out) }
                        saveLastBackup(client.saveBackup(temp, remote?.id, deviceId, host.deviceName), fp)
                    } finally { temp.delete() }
                }
            }
        }
    }

    // Errors go only to onRestore, never to lastError. The count returned by zipReader is ignored.
    fun downloadBackup(onRestore: (String?) -> Unit) {
        scope.launch {
            val message = mutex.withLock {
                runWithPhase(DriveActivity.DOWNLOADING, showError = false) { client ->
                    val archive = client.getLatestBackup() ?: throw IllegalStateException(errorText(DriveError.NO_BACKUP))
                    val temp = File(host.downloadDir, "drive-download.zip")
                    try {
                        client.downloadFile(archive.id, temp)
                        temp.inputStream().use { zipReader(it) }
                    } finally { temp.delete() }
                    // The restored version becomes the last known one, so automatic backups go on.
                    prefs.edit { putLong("last_version", archive.version) }
                    state.update { it.copy(remote = archive, newerOnDrive = false) }
                    if (state.value.includeRoms) downloadRoms(client)
                }
            }
            // Runs in its own coroutine after the lock is released, and only after a successful
            // restore.
            if (message == null) fetchRoms {}
            onRestore(message)
        }
    }

    // Local ROMs match Drive entries by lowercase name plus size. "Game.gba" at 1024 bytes matches
    // "game.GBA" at 1024 and is skipped, but at 2048 bytes it is uploaded. Empty files and
    // excluded names are skipped too.
    private suspend fun uploadRoms(client: CloudStorage) {
        val drive = listDriveRoms(client)
        saveDriveRoms(drive)
        val driveKeys = drive.map { romKey(it.name, it.size) }.toSet()
        val excluded = readExcludedRoms()
        val localBatch = localRoms.invoke().filter { local ->
            local.size > 0L && romKey(local.name, local.size) !in driveKeys && local.name.lowercase() !in excluded
        }
        if (localBatch.isEmpty()) return
        state.update { it.copy(busy = DriveActivity.UPLOADING_ROMS) }
        localBatch.forEach { romEntry ->
            runCatching {
                romEntry.openStream().use { romStream -> client.uploadItem(romEntry.name, romEntry.size, romStream) }
            }.onFailure { e -> if (e is DriveHttpException || e is UnknownHostException) throw e else host.logError("Skipped ROM ${romEntry.name}", e) }
        }
        saveDriveRoms(listDriveRoms(client))
        // Returns busy to the archive-upload phase. If an upload throws, runWithPhase clears busy
        // instead.
        state.update { it.copy(busy = DriveActivity.UPLOADING) }
    }

    // Matches by lowercase name only, ignoring size. When Drive holds duplicate names, distinctBy
    // keeps the first. Returns how many ROMs were fetched.
    private suspend fun downloadRoms(client: CloudStorage): Int {
        val present = localRoms.invoke().map { it.name.lowercase() }.toSet()
        val pending = listDriveRoms(client)
            .filter { it.name.lowercase() !in present }
            .distinctBy { it.name.lowercase() }
        if (pending.isEmpty()) return 0
        state.update { it.copy(busy = DriveActivity.DOWNLOADING_ROMS) }
        pending.forEach { romEntry ->
            val output = File(host.downloadDir, "drive-rom.tmp")
            try { client.downloadFile(romEntry.id, output); romImporter(romEntry.name, output) } finally { output.delete() }
        }
        return pending.size
    }

    // For example, ("Game.GBA", 512) becomes "game.gba|512".
    private fun romKey(name: String, size: Long): String = "${name.lowercase()}|$size"

    // Blocking call. Callers run it inside runWithPhase's dispatcher context.
    private fun listDriveRoms(client: CloudStorage): List<DriveRom> = client.listItems().map { DriveRom(it.id, it.name, it.size) }

    // An empty selection reports null at once without launching a coroutine. Only the Drive branch
    // takes the mutex.
    fun deleteRoms(items: Collection<String>, fromDrive: Boolean, onResult: (String?) -> Unit) {
        val targets = items.map { it.lowercase() }.toHashSet()
        if (targets.isEmpty()) { onResult(null); return }
        scope.launch {
            val error = if (fromDrive) {
                mutex.withLock {
                    runWithPhase(DriveActivity.DELETING, showError = false) { client ->
                        val (gone, remaining) = listDriveRoms(client).partition { it.name.lowercase() in targets }
                        gone.forEach { client.deleteFile(it.id) }
                        // Not reached if a delete throws. The stored list then keeps the old
                        // entries until the next fetch.
                        saveDriveRoms(remaining)
                    }
                }
            } else null
            // Runs even after a Drive failure. These lowercase names are kept from being uploaded
            // again by uploadRoms.
            saveExcludedRoms(readExcludedRoms() + targets)
            onResult(error)
        }
    }

    private fun saveDriveRoms(list: List<DriveRom>) {
        // Writes the same id, name and size fields that parseRoms reads back.
        prefs.edit { putString("drive_roms", JSONArray().apply { list.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("size", it.size)) } }.toString()) }
        state.update { it.copy(driveRoms = list) }
    }

    private fun readExcludedRoms(): Set<String> { val stored = prefs.getStringSet("excluded_roms"); return stored?.toSet() ?: emptySet() }

    private fun saveExcludedRoms(names: Set<String>) {
        prefs.edit { putStringSet("excluded_roms", names) }
    }

    // Accepts the remote version as known and clears the fingerprint. The next automatic upload
    // then passes the version check and finds the fingerprint changed, so it uploads over the
    // remote archive.
    fun retryUpload() {
        val remote = state.value.remote ?: return
        prefs.edit {
            putLong("last_version", remote.version)
            remove("last_fingerprint")
        }
        state.update { it.copy(newerOnDrive = false) }
        scheduleAutoBackup()
    }

    private fun saveLastBackup(info: ArchiveInfo, fp: String) {
        val ts = clock()
        prefs.edit { putLong("last_version", info.version); putString("last_fingerprint", fp); putLong("last_sync_at", ts) }
        state.update { it.copy(lastSyncAt = ts, remote = info, newerOnDrive = false, lastError = null, pendingUpload = false) }
    }

    /** Runs [block] with a Drive client under [phase]; returns the error text, or null on success. */
    private suspend fun runWithPhase(
        phase: DriveActivity,
        showError: Boolean = true,
        block: suspend (CloudStorage) -> Unit,
    ): String? {
        // Returns early without changing busy or lastError.
        if (state.value.account == null) return errorText(DriveError.CONNECT_FIRST)
        state.update { it.copy(busy = phase) }
        // Kept outside the try so a 401 invalidates exactly the token that was used.
        var currentToken: String? = null
        var result: Throwable? = null
        try {
            val token = withContext(dispatcher) { host.accessToken }
            currentToken = token
            // A null access token means the session expired, so the UI is asked to reconnect.
            if (token == null) { state.update { it.copy(needsReconnect = true) }; throw IllegalStateException(errorText(DriveError.EXPIRED)) }
            // The block runs on the dispatcher, so blocking client calls inside it are allowed.
            withContext(dispatcher) { block(clientFactory(token)) }
        } catch (e: Throwable) {
            result = e
        }
        val message = result?.let { failure ->
            if (failure is DriveHttpException && failure.statusCode == 401) {
                val token = currentToken
                if (token != null) withContext(dispatcher) { host.invalidateToken(token) }
                state.update { it.copy(needsReconnect = true) }
            }
            describeError(failure)
        }
        // Busy is always cleared. With showError, lastError takes the message, which is null on
        // success and so clears a previous error. Otherwise lastError keeps its old value.
        state.update { it.copy(busy = null, lastError = if (showError) message else it.lastError) }
        return message
    }

    fun describeError(e: Throwable): String {
        // Order matters. Offline is checked first, including when it appears as the cause. A 403
        // whose message contains storageQuotaExceeded gives QUOTA, because that check comes before
        // the 403 check.
        return if (e is UnknownHostException || e.cause is UnknownHostException) errorText(DriveError.OFFLINE)
        else if (e is DriveHttpException && e.message?.contains("storageQuotaExceeded") == true) errorText(DriveError.QUOTA)
        else if (e is DriveHttpException && e.statusCode == 401) errorText(DriveError.EXPIRED)
        else if (e is DriveHttpException && e.statusCode == 403) errorText(DriveError.REFUSED)
        else host.describeThrowable(e) ?: e.message ?: errorText(DriveError.GENERIC)
    }

    private companion object {
        /**
         * The return inside the inline runCatching leaves parseRoms directly. Malformed JSON, or
         * an item without id or name, empties the whole list. A missing size becomes -1.
         */
        fun parseRoms(json: String?): List<DriveRom> {
            val parsed = runCatching {
                if (json == null) return emptyList()
                val array = JSONArray(json)
                (0 until array.length()).map { index ->
                    val item = array.getJSONObject(index)
                    DriveRom(item.getString("id"), item.getString("name"), item.optLong("size", -1L))
                }
            }
            return parsed.getOrDefault(emptyList())
        }
    }
}
