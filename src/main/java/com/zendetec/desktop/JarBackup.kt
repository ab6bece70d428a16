package com.zendetec.desktop

import com.zendetec.drive2.PropertiesStore
import com.zendetec.j2me.JarGame
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Zips the J2ME record folders into one rolling backup, named after the game's
 * MIDlet-Name so the backup reads by game, not file hash:
 *
 *   data/<folder>/<file>
 *
 * The folder for a record comes from the JAR's MIDlet-Name, cached on the desktop in
 * a properties file (`jar_folders.properties`) so we parse each JAR once. Games whose
 * JAR is gone or whose manifest won't parse are skipped entirely: no backup, no
 * restore. Only committed files (not ending in .partial or .tmp) are backed up, so
 * a crash mid-save can't poison the backup; restore writes each file through a
 * .partial temp and renames it into place.
 */
class JarBackup(private val library: RomLibrary) {

    private val jarFolders = PropertiesStore(File(library.dataDir, "jar_folders.properties"))

    val backupFile: File
        get() = File(library.dataDir, "drive/perfect-jar-backup.zip")

    fun recordDir(game: DesktopGame): File = File(library.filesDir, "rms/${game.fileUri}")

    /**
     * Logical folder name for a record, or null if it can't be determined (JAR
     * missing / manifest unparseable). The cache prevents re-parsing JARs on every
     * restore and backup.
     */
    fun resolveFolderName(game: DesktopGame): String? {
        // A cached folder is returned without checking that the JAR still exists.
        jarFolders.getString(game.fileUri)?.let { return it }
        // A JAR that fails to open yields null, which makes usableGames skip the game for both
        // backup and restore.
        val jar = runCatching { JarGame.open(game.file) }.getOrNull() ?: return null
        val name = (jar.manifest["MIDlet-Name"] ?: jar.name)!!
        // Names that sanitize to empty, "." or ".." give no folder, so such games are never backed
        // up.
        val folder = sanitizeFolderName(name) ?: return null
        jarFolders.edit { it.putString(game.fileUri, folder) }
        return folder
    }

    private fun committed(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".partial") && !it.name.endsWith(".tmp") }.orEmpty()

    private fun usableGames(): Map<String, DesktopGame> =
        library.listGames().mapNotNull { game -> resolveFolderName(game)?.let { it to game } }.toMap()

    /** Writes a complete backup zip to [out], then replaces the stored backup file with it. */
    @Synchronized
    fun writeBackup(out: OutputStream) {
        val usable = usableGames()
        val included = usable.filterValues { committed(recordDir(it)).isNotEmpty() }
        val usableFolders = included.keys.mapTo(HashSet()) { "data/$it/" }
        // The zip is built beside the live backup and swapped in only after it is complete, so a
        // failure while writing leaves the previous backup untouched.
        val staging = File(backupFile.path + ".partial").apply { parentFile.mkdirs() }
        ZipOutputStream(staging.outputStream().buffered()).use { zos ->
            zos.putNextEntry(ZipEntry("perfect-jar-backup.txt"))
            zos.write("Perfect JAR backup v1\n".toByteArray())
            zos.closeEntry()
            // keep the previous backup's entries for folders not written this time;
            // that copy may be the user's only one.
            backupFile.takeIf { it.isFile && it.length() > 0 }?.let { old ->
                runCatching { ZipFile(old) }.getOrNull()?.use { src ->
                    for (e in src.entries().asSequence()) {
                        if (e.isDirectory || e.name == "perfect-jar-backup.txt") continue
                        // Entries under a folder being written this run are dropped here so the
                        // fresh copy below replaces them rather than duplicating the name in the
                        // zip.
                        if (usableFolders.any { e.name.startsWith(it) }) continue
                        zos.putNextEntry(ZipEntry(e.name))
                        src.getInputStream(e).use { it.copyTo(zos) }
                        zos.closeEntry()
                    }
                }
            }
            for ((folder, game) in included) {
                for (file in committed(recordDir(game)).sortedBy { it.name }) {
                    zos.putNextEntry(ZipEntry("data/$folder/${file.name}"))
                    file.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                }
            }
        }
        staging.inputStream().use { it.copyTo(out) }
        out.flush()
        // The old file is deleted first because renameTo may not overwrite an existing target on
        // every platform.
        if (backupFile.exists()) backupFile.delete()
        staging.renameTo(backupFile)
    }

    /**
     * Replaces the rolling backup with the incoming zip, then restores every game
     * whose folder name resolves from it. Returns how many data files validated.
     */
    @Synchronized
    fun restoreBackup(inputStream: InputStream): Int {
        val incoming = File(backupFile.path + ".download").apply { parentFile.mkdirs() }
        incoming.outputStream().use { inputStream.copyTo(it) }
        val incomingCount = try {
            // Only entries passing isDataEntry are counted; the marker text file and directories
            // don't count toward the result.
            ZipFile(incoming).use { it.entries().asSequence().count(::isDataEntry) }
        } catch (e: Throwable) {
            incoming.delete()
            throw e
        }
        if (incomingCount == 0) {
            incoming.delete()
            return 0
        }
        if (backupFile.exists()) backupFile.delete()
        check(incoming.renameTo(backupFile)) { "can't keep the backup" }
        for ((folder, game) in usableGames()) {
            extractFolder(folder, game, replace = true)
        }
        return incomingCount
    }

    /** Best-effort: restores a game's records from the backup only if it has none of its own yet. */
    @Synchronized
    fun restoreRecord(game: DesktopGame) {
        // Any committed file of the game's own blocks the restore, so live data is never
        // overwritten here.
        if (committed(recordDir(game)).isNotEmpty() || !backupFile.isFile) return
        val folder = resolveFolderName(game) ?: return
        extractFolder(folder, game, replace = false)
    }

    /** Extracts one record's folder from the backup into its live record dir. Never throws; returns files written. */
    private fun extractFolder(folder: String, game: DesktopGame, replace: Boolean): Int = try {
        ZipFile(backupFile).use { source ->
            val dataByFolder = source.entries().asSequence().filter(::isDataEntry).toList().groupBy { it.name.split('/')[1] }
            // exact match first, otherwise a single numbered variant (folder_N)
            val folderEntries = dataByFolder[folder]
                ?: dataByFolder.keys.filter {
                    // Only digits may follow the underscore, so "Game_2" matches folder "Game" but
                    // "Game_Plus" does not; two numbered variants match nothing rather than
                    // guessing.
                    it.startsWith("${folder}_") && it.removePrefix("${folder}_").all(Char::isDigit)
                }.singleOrNull()?.let { dataByFolder[it] }
                ?: return 0

            val target = recordDir(game)
            // Only committed files are cleared; leftover .partial or .tmp files stay and are
            // ignored by later backups anyway.
            if (replace) committed(target).forEach { it.delete() }
            target.mkdirs()

            for (entry in folderEntries) {
                // Only the last path segment is used, so entries always land directly in the
                // record dir and never in a subfolder.
                val out = File(target, entry.name.substringAfterLast('/'))
                val temp = File(out.path + ".partial")
                // Each file is written to a .partial first and renamed, so an interrupted restore
                // never leaves a truncated record under its real name.
                source.getInputStream(entry).use { input -> temp.outputStream().use { input.copyTo(it) } }
                if (out.exists()) out.delete()
                temp.renameTo(out)
            }
            folderEntries.size
        }
    } catch (e: Throwable) {
        // Any failure, including a missing or corrupt backup, counts as nothing restored; files
        // already written in this call stay in place.
        0
    }

    /**
     * Cheap fingerprint of everything a backup would contain. Changes whenever any
     * committed record file is added, removed, resized, or re-dated.
     */
    fun fingerprint(): String =
        File(library.filesDir, "rms").walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".partial") && !it.name.endsWith(".tmp") }
            .map { "${it.parentFile.name}/${it.name}:${it.length()}:${it.lastModified()}" }
            .sorted()
            .joinToString("|")
            .hashCode().toString()

    companion object {
        // Path separators and characters Windows rejects are stripped, e.g. "A/B: C?" becomes "AB
        // C".
        fun sanitizeFolderName(name: String): String? =
            name.replace(Regex("""[/\\:*?"<>|]"""), "").trim()
                .takeIf { it.isNotEmpty() && it != "." && it != ".." }

        private fun isDataEntry(entry: ZipEntry): Boolean {
            if (entry.isDirectory) return false
            val parts = entry.name.split('/')
            // Exactly three segments are required, which keeps "." and ".." out of both the folder
            // and file parts.
            return parts.size == 3 && parts[0] == "data" &&
                parts[1].isNotEmpty() && parts[2].isNotEmpty() &&
                parts[1] != ".." && parts[2] != ".." && parts[1] != "." && parts[2] != "."
        }
    }
}
