package com.zendetec.desktop

import com.zendetec.desktop.resources.getString
import com.zendetec.j2me.JarGame
import com.zendetec.perfectgba.emulator.CoreOptions
import com.zendetec.perfectgbc.emulator.NativeEmulator
import com.zendetec.backup.SaveArchive
import com.zendetec.drive2.PropertiesStore
import com.zendetec.emulator.CheatRepository
import com.zendetec.emulator.LibraryEntry
import com.zendetec.shared.storage.LibraryStore
import com.zendetec.emulator.SaveStore
import com.zendetec.emulator.SlotInfo
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI

/**
 * Library of ROM files on disk for one [platform]. Games are stored as file-URI refs.
 *
 * Per-game data (saves, cheats, patches, states) is keyed by [DesktopGame.fileUri]. Two
 * registries keep that data with the game when its file moves:
 *  - a **known_games** registry records name -> fileUri on every launch; when the old fileUri
 *    no longer belongs to any library entry, its data is renamed to the new one ([reconcileGame]);
 *  - an **orphan_games** registry keeps archive data whose fileUri matched no known game, so a
 *    later launch of a game with that name can claim it.
 *
 * [dataDir] is this platform's data directory; its `files` subdirectory holds the
 * game list's cheats, saves, patches, BIOS and covers.
 */
class RomLibrary(
    val platform: ConsoleType = ConsoleType.GBA,
    val dataDir: File = DataDirectory.resolveSubdir(platform.id),
) {
    val filesDir = File(dataDir, "files").apply { mkdirs() }

    val gameDataStore = SaveStore(filesDir)

    /** Cheat codes, stored through [gameDataStore]. */
    val cheatRepository: CheatRepository = CheatRepository(gameDataStore)

    /** Backup archive reader and writer for this platform. */
    val backupArchive = SaveArchive(platform.defaultRomName)

    private val libraryStore = LibraryStore(PropertiesStore(File(dataDir, "game_library.properties")))
    private val knownGames = PropertiesStore(File(dataDir, "known_games.properties"))
    private val orphanGames = PropertiesStore(File(dataDir, "orphan_games.properties"))

    /** Manually-set save-type override per game (GBA). */
    val saveTypeStore: SaveTypeStore = SaveTypeStore(File(dataDir, "save_type_overrides.properties"))

    /** Manually-set Game Boy Color model override per game. */
    val modelStore: PreferenceStore = PreferenceStore(File(dataDir, "model_overrides.properties"))

    /** Custom screen size per JAR game. */
    val screenSizes: PropertiesStore = PropertiesStore(File(dataDir, "screen_sizes.properties"))

    /** Manually-set region override per game (NES). */
    internal val regionStore: RegionStore = RegionStore(File(dataDir, "model_overrides.properties"))

    val biosFile: File = File(filesDir, "bios/${platform.biosFileName}")

    /** Where archive ROM imports land. */
    private val restoredRomsDir: File = File(filesDir, "restored_roms")

    /** J2ME record store and backup support, created on first use. */
    val jarBackup: JarBackup by lazy { JarBackup(this) }

    // region reading

    /** Reads the catalog from disk. */
    fun listGames(): List<DesktopGame> = libraryStore.entries.map(::toDesktopGame)

    /**
     * Adds [files] to the library.
     * @return Error messages, one per rejected file; empty if everything was added.
     */
    fun importFiles(files: List<File>): List<String> = files.mapNotNull { picked ->
        // A .jad descriptor is added as the .jar it names.
        val file = if (ConsoleType.isJadFile(picked)) ConsoleType.findJarForJad(picked)
            ?: return@mapNotNull "${picked.name}: ${getString(750)}" else picked
        validateRom(file)?.let { return@mapNotNull "${file.name}: $it" }
        libraryStore.add(DesktopGame.toUri(file), file.name)
        null
    }

    // endregion

    // region writing

    /** Writes [games] (in order) to persistent storage. */
    fun saveGameLibrary(games: Collection<DesktopGame>) {
        libraryStore.saveRefs(games.map { DesktopGame.toUri(it.file) })
    }

    /** Drops [games] from the library; their files and per-game data stay on disk. */
    fun removeGames(games: Collection<DesktopGame>) = saveGameLibrary(listGames().filter { g -> games.none { it.file == g.file } })
    // endregion

    // region per-cart state
    fun getCoverFile(game: DesktopGame): File =
        File(filesDir, "covers/${game.fileUri}.png")

    /**
     * This checks the cover at getCoverFile.
     */
    fun hasCover(game: DesktopGame): Boolean = getCoverFile(game).isFile

    /**
     * Carries a renamed/moved game's data over to its current [DesktopGame.fileUri].
     * Matched by name: data left under an old fileUri moves only when no library entry
     * still uses that fileUri, and data an archive restore left orphaned under this name
     * is claimed as well.
     */
    fun reconcileGame(game: DesktopGame) {
        val nameKey = SaveStore.normalizeKey(game.name)
        val oldFileUri = knownGames.getString(nameKey)
        val newFileUri = game.fileUri
        // The new fileUri is recorded before any rename, so the registry always reflects the most
        // recent launch even if a rename throws.
        knownGames.edit { putString(nameKey, newFileUri) }
        // Claim whatever an archive restore orphaned under this name.
        val orphanFileUri = orphanGames.getString(nameKey)
        // Orphaned data is claimed first and the entry is removed at once, so a later launch under
        // the same name cannot claim it again.
        if (orphanFileUri != null) {
            orphanGames.edit { remove(nameKey) }
            gameDataStore.renameGame(orphanFileUri, newFileUri)
        }
        // The old fileUri's data moves only when no current library entry still uses it, so two
        // entries that share a name never take each other's saves. The equality check keeps a
        // relaunch from renaming data onto itself.
        if (oldFileUri != null && oldFileUri != newFileUri && listGames().none { it.fileUri == oldFileUri }) {
            gameDataStore.renameGame(oldFileUri, newFileUri)
        }
    }

    /** The game's save-state slots 0 to 10. Disk scan. */
    fun listSaveStates(game: DesktopGame): List<SlotInfo> =
        gameDataStore.listSlots(game.fileUri, 0..10)

    /** Builds [CoreOptions] from the option toggles + on-disk BIOS + this game's cartridge config. */
    fun buildCoreOptions(game: DesktopGame, settings: EmulatorSettings): CoreOptions {
        val advanced = settings.advanced
        // The BIOS path is passed only when the option is on and the file exists; otherwise the
        // core runs without one.
        val bios = if (advanced.useBios) biosFile.takeIf { it.isFile } else null
        return CoreOptions(
            biosPath = bios?.absolutePath,
            // Skip the boot animation unless the BIOS is in use and the user asked to boot it.
            skipBios = bios == null || !advanced.bootBios,
            idleOptimization = if (advanced.speedHack) "detect" else "ignore",
            patchPath =
                gameDataStore.getPatchFile(game.fileUri)
                    .takeIf { settings.general.romPatching && it.isFile }
                    ?.absolutePath,
        ).let { opts ->
            when (platform) {
                // The user's manual save-type override.
                ConsoleType.GBA -> opts.copy(
                    saveType = saveTypeStore.getSaveType(game.fileUri).coreValue,
                )
                // The user's manual GBC model.
                ConsoleType.GBC -> opts.copy(
                    model = modelStore.readModel(game.fileUri).coreValue,
                    gbcColors = settings.video.gbcColors,
                    palette = NativeEmulator.DMG_PALETTE,
                )
                // NES ignores the BIOS, and its region override is carried in the gbColorModel
                // field.
                ConsoleType.NES -> opts.copy(
                    biosPath = null,
                    model = regionStore.loadRegion(game.fileUri).coreValue,
                    ntscFilter = settings.video.ntscFilter,
                )
                // JAR builds fresh options, so the BIOS, skip, speed-hack and patch settings above
                // do not apply.
                ConsoleType.JAR -> CoreOptions(
                    // Record store directory of the J2ME game.
                    dataPath = File(filesDir, "rms/${game.fileUri}").path,
                    screen = screenSizes.getString(game.fileUri),
                )
            }
        }
    }

    /**
     * Opens [game] and hands it to the platform [emulator] with its battery save,
     * then restores its autosave and enabled cheats when those are turned on in settings.
     * Returns null on success or a user-facing failure message otherwise.
     */
    @Throws(IOException::class)
    fun launchGame(emulator: Emulator, game: DesktopGame, settings: EmulatorSettings): String? {
        // The message receives the parent folder, or an empty string when the file has no parent.
        if (!game.file.isFile) return getString(548, game.file.parent ?: "")
        // Never spend the native session on a file this platform cannot play.
        validateRom(game.file)?.let { return it }
        reconcileGame(game)
        // Make sure the game's record exists before the MIDlet opens its record store.
        if (platform == ConsoleType.JAR) runCatching { jarBackup.restoreRecord(game) }
        libraryStore.markPlayed(DesktopGame.toUri(game.file))
        val fileUri = game.fileUri
        // Commits a save left pending by the last session, if any.
        val restoredPending = gameDataStore.commitPendingSave(fileUri, game.name)
        // The battery save is read after the pending save is committed, so the emulator receives
        // the committed data.
        if (!emulator.open(
                rom = game.file,
                options = buildCoreOptions(game, settings).copy(battery = gameDataStore.readSave(fileUri)),
            )
        ) {
            // The J2ME runner reports its own cause; other cores get a generic message.
            if (emulator is J2meCore) return getString(625) + (emulator.getError()?.let { "\n($it)" } ?: "")
            // Each platform has its own failure message; the when covers every ConsoleType, so
            // adding a platform makes this fail to compile until it is given a message.
            return getString(
                when (platform) {
                    ConsoleType.GBA -> 405
                    ConsoleType.GBC -> 605
                    ConsoleType.NES -> 624
                    ConsoleType.JAR -> 625
                },
            )
        }
        // Load the autosave only when no pending save was committed.
        // Best-effort, so a damaged state cannot block launch.
        if (settings.general.autoSaveLoad && !restoredPending) runCatching {
            gameDataStore.restoreState(emulator, fileUri)
        }
        if (settings.general.cheatsEnabled) {
            cheatRepository.loadCheats(fileUri).filter { it.enabled }
                .takeIf { it.isNotEmpty() }?.let { enabled ->
                    emulator.setCheats(enabled.map { it.code })
                }
        }
        return null
    }

    /**
     * Copies a user-chosen file into this game's save slot, where the platform
     * bridge picks it up at launch. Size-capped at 256 KiB.
     * @return Null on success or a user-facing failure message.
     */
    fun importSaveData(game: DesktopGame, file: File): String? {
        val data = runCatching { file.readBytes() }.getOrElse {
            return getString(428)
        }
        // 262144 bytes is 256 KiB; empty files are rejected as well.
        if (data.isEmpty() || data.size > 262144)
            return getString(427)
        SaveStore.writeAtomically(gameDataStore.saveFile(game.fileUri), data)
        // The pending save is deleted so the next launch does not commit it over the file just
        // imported.
        gameDataStore.getPendingSaveFile(game.name).delete()
        return null
    }

    /** Validates and stores a UPS/BPS/IPS patch for this ROM. */
    fun importPatch(game: DesktopGame, file: File): String? {
        val data = runCatching { file.readBytes() }.getOrElse {
            return getString(426)
        }
        // At most five bytes are decoded, so a file shorter than five bytes still yields a prefix
        // instead of throwing. An IPS header begins with "PATCH", while UPS and BPS begin with a
        // four-byte tag.
        val magic = String(data, 0, minOf(5, data.size), Charsets.US_ASCII)
        if (!magic.startsWith("PATCH") && !magic.startsWith("UPS1") && !magic.startsWith("BPS1"))
            return getString(425)
        SaveStore.writeAtomically(gameDataStore.getPatchFile(game.fileUri), data)
        return null
    }

    /** Removes the stored ROM patch so the original ROM boots. */
    fun deletePatch(game: DesktopGame) {
        gameDataStore.getPatchFile(game.fileUri).delete()
    }

    /**
     * Copies a user-chosen file over the active BIOS slot, size-checked against
     * the sizes the platform accepts.
     * @return Null on success or a user-facing failure message.
     */
    fun importBios(file: File): String? {
        val data = runCatching { file.readBytes() }.getOrElse {
            return getString(436)
        }
        if (data.size !in platform.acceptedBiosSizes) return getString(
            if (platform == ConsoleType.GBC) 606
            else 435,
        )
        SaveStore.writeAtomically(biosFile, data)
        return null
    }

    /** Deletes the active BIOS file. */
    fun deleteBios() {
        biosFile.delete()
    }

    // endregion

    // region archive

    /** Total ROM bytes on disk; disk scan. */
    fun totalLibrarySize(): Long = listGames().sumOf { if (it.file.isFile) it.file.length() else 0L }

    /** Writes the archive to [file] via a .partial sibling + rename swap. Null = success. */
    fun exportArchive(file: File, includeGames: Boolean): String? = runCatching {
        // Writing to a .partial sibling first means a failed export leaves any earlier archive at
        // file untouched until the rename.
        val partial = File("${file.path}.partial")
        partial.outputStream().use { stream ->
            writeArchive(stream, includeGames)
        }
        // renameTo may fail when the target exists on some platforms, so the old file is deleted
        // first; check turns a failed rename into the generic error message.
        if (file.exists()) file.delete()
        check(partial.renameTo(file))
    }.exceptionOrNull()?.let { getString(430) }

    /** Restores a backup from [file]. Null message = success. */
    fun importArchive(file: File): String? {
        val imported = runCatching { file.inputStream().use { readArchive(it) } }.getOrElse {
            return getString(432)
        }
        // Zero stored ROMs is reported as a failure message even when the read itself succeeded.
        return if (imported == 0) getString(431)
        else null
    }

    /** Serializes the platform's data, or the J2ME backup for JAR. */
    @Synchronized
    fun writeArchive(stream: OutputStream, includeGames: Boolean = false) {
        if (platform == ConsoleType.JAR) return jarBackup.writeBackup(stream)
        // Inverts name -> fileUri; if two names share a fileUri, the last one associate sees wins.
        val namesByFileUri = knownGames.getAll().entries.associate { (name, fileUri) -> fileUri.orEmpty() to name }
        backupArchive.writeArchive(
            localProgressDir = filesDir,
            output = stream,
            displayNames = namesByFileUri,
            roms = if (includeGames) listGames().filter { it.file.isFile }.map { game -> game.name to { FileInputStream(game.file) } } else emptyList(),
        )
    }

    /** Imports a backup archive; returns the stored ROM count. */
    @Synchronized
    fun readArchive(stream: InputStream): Int {
        if (platform == ConsoleType.JAR) return jarBackup.restoreBackup(stream)
        val games = listGames()
        // Names are lowercased here and in storeArchiveEntry so the duplicate check is
        // case-insensitive.
        val names = games.mapTo(HashSet()) { it.name.lowercase() }
        val known = games.mapTo(HashSet()) { it.fileUri }
        return backupArchive.readArchive(stream, filesDir,
            displayNameFor = { fileUri, name -> resolveEntryName(known, fileUri, name) },
            writeProgressFile = SaveStore.Companion::writeAtomically,
            { name, input -> storeArchiveEntry(names, name, input) })
    }

    /** Adds [file] to the library as [name], moving it into the restored ROMs folder. */
    @Synchronized
    fun importGame(name: String, file: File) {
        // Skip names that already have a ROM on disk (case-insensitive).
        if (listGames().any { it.name.equals(name, ignoreCase = true) && it.file.isFile }) return
        val target = resolveRomFile(name)
        // Copy when the file cannot be moved.
        if (!file.renameTo(target)) file.copyTo(target, overwrite = true)
        registerImportedGame(target, name)
    }

    private fun resolveRomFile(name: String): File {
        restoredRomsDir.mkdirs()
        val safeName = backupArchive.sanitizeFileName(name)
        var target = File(restoredRomsDir, safeName)
        // A timestamp prefix avoids overwriting an existing file, for example
        // "1700000000000-game.gba".
        if (target.exists()) target = File(restoredRomsDir, "${System.currentTimeMillis()}-$safeName")
        return target
    }

    private fun registerImportedGame(file: File, name: String) {
        libraryStore.add(DesktopGame.toUri(file), name)
        // The entry is built with addedAt 0 and no lastPlayed only to carry the ref and name into
        // reconcileGame, so orphaned archive data is claimed right after import.
        reconcileGame(toDesktopGame(LibraryEntry(DesktopGame.toUri(file), name, 0L, null)))
    }

    /** Returns an error message if [file] cannot be a ROM for this platform. */
    private fun validateRom(file: File): String? = when {
        !platform.matchesFile(file) -> getString(593)
        // Files below the platform's minimum size are rejected before any native open.
        file.length() < platform.minimumRomSize -> getString(456)
        // A JAR must also open as a J2ME game.
        platform == ConsoleType.JAR && runCatching { JarGame.open(file) }.isFailure ->
            getString(626)
        else -> null
    }

    // endregion

    // region file-uri helper
    // Refs are file URIs; a plain path is accepted as a fallback.
    private fun toDesktopGame(entry: LibraryEntry): DesktopGame {
        // Refs that do not parse as a file URI are treated as plain paths.
        val file = runCatching { File(URI(entry.ref)) }.getOrElse { File(entry.ref) }
        return DesktopGame(file, entry.name, entry.addedAt, entry.lastPlayed)
    }

    /**
     * Maps an archived entry to the fileUri of the library game with that [name], if any.
     * Otherwise the entry keeps [fileUri] and is recorded as orphaned under [name].
     */
    private fun resolveEntryName(known: Set<String>, fileUri: String, name: String?): String {
        // A known fileUri counts only while it still belongs to a library entry; otherwise the
        // entry keeps its archived fileUri and is parked in orphan_games for a later launch to
        // claim.
        val mapped = name?.let { knownGames.getString(it) }?.takeIf { it in known }
        if (mapped == null && name != null) orphanGames.edit { putString(name, fileUri) }
        return mapped ?: fileUri
    }

    /** Stores one archived ROM; skips names already present (case-insensitive). */
    private fun storeArchiveEntry(names: HashSet<String>, name: String, input: InputStream): Boolean {
        val key = name.lowercase()
        // HashSet.add returns false for a name already present, which both skips the duplicate and
        // records new names, so two archive entries that differ only in case store one ROM.
        if (!names.add(key)) return false
        val target = resolveRomFile(name)
        target.outputStream().use { input.copyTo(it) }
        registerImportedGame(target, name)
        return true
    }

    // endregion
}
