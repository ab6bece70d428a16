package com.zendetec.drive2

import com.zendetec.drive.ArchiveInfo

/** Snapshot of the Drive sync state. */
data class DriveState(
    val account: String? = null,
    val autoBackup: Boolean = true,
    val includeRoms: Boolean = true,
    val busy: DriveActivity? = null,
    val lastSyncAt: Long? = null,
    val remote: ArchiveInfo? = null,
    val newerOnDrive: Boolean = false,
    val needsReconnect: Boolean = false,
    val lastError: String? = null,
    val pendingUpload: Boolean = false,
    /** Whether the update prompt may show at all. */
    val promptEnabled: Boolean = true,
    /** Remote version whose update prompt was dismissed. */
    val dismissedVersion: Long? = null,
    val deleteFromDrive: Boolean = true,
    /** ROM files in the Drive backup. */
    val driveRoms: List<DriveRom> = emptyList(),
) {
    // Lowercased ROM names, built once for containsRom().
    val romNamesLower: Set<String> by lazy { driveRoms.mapTo(HashSet()) { it.name.lowercase() } }

    /**
     * Case-insensitive match, so "Game.GBA" and "game.gba" count as the same ROM on Drive.
     */
    fun containsRom(name: String): Boolean = name.lowercase() in romNamesLower

    /** True when the update prompt should be showing right now. */
    fun shouldPromptUpdate(): Boolean =
        promptEnabled && newerOnDrive && remote != null &&
            (dismissedVersion == null || remote.version != dismissedVersion) &&
            busy != DriveActivity.DOWNLOADING
}
