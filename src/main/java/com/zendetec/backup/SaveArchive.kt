package com.zendetec.backup

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import org.json.JSONObject

/**
 * Packs and unpacks the per-ROM progress data (`saves/`, `states/`, `cheats/`,
 * `patches/`, `pending_saves/`) together with the ROM binaries and a display-name manifest.
 *
 * Archive layout:
 * ```
 *   manifest.json               romName -> display name map
 *   saves|states|cheats|patches|pending_saves/...   files relative to the progress dir
 *   roms/...                    raw ROMs
 * ```
 */
class SaveArchive(
    private val defaultRomName: String,
) {

    /** The per-ROM directories included in a save archive. */
    private val archiveDirectories = listOf("saves", "states", "cheats", "patches", "pending_saves")

    /**
     * Recursively walks [directoryName] under [root], skipping `.partial` files.
     */
    private fun walkFiles(root: File, directoryName: String): Sequence<File> =
        File(root, directoryName).walkTopDown().filter { it.isCompleteFile() }

    /** A signature of a progress file (path, size, modification time), used for the fingerprint. */
    private fun fileSignature(root: File, file: File): String =
        "${file.relativeTo(root).invariantSeparatorsPath}:${file.length()}:${file.lastModified()}"

    /** Whether [file] is a regular file that is not a `.partial` file. */
    private fun File.isCompleteFile(): Boolean = isFile && !name.endsWith(".partial")

    /**
     * Writes a zip of [localProgressDir]'s progress data to [output]. ROM binaries come from
     * [roms] and are streamed one at a time. A failed supplier is skipped rather than
     * aborting the backup.
     */
    fun writeArchive(
        localProgressDir: File,
        output: OutputStream,
        displayNames: Map<String, String>,
        roms: List<Pair<String, () -> InputStream>>,
    ) {
        // Closing the zip on exit also closes output, so callers cannot write more to it
        // afterwards.
        ZipOutputStream(output.buffered()).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            // The manifest goes first because readArchive's onlyRom filter looks up display names,
            // which stay empty until this entry is read.
            zip.write(JSONObject(displayNames).toString().toByteArray(Charsets.UTF_8))
            zip.closeEntry()

            // Entry names are relative to localProgressDir, e.g. saves/Game.srm, which readArchive
            // resolves back under its own root.
            walkSaveFiles(localProgressDir).forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(localProgressDir).invariantSeparatorsPath))
                FileInputStream(file).use { it.copyTo(zip) }
                zip.closeEntry()
            }

            // The key is lowercased but the entry keeps its case, so the first of "Game.gba" and
            // "game.gba" wins, as does the first of names that sanitize alike, such as "a:b" and
            // "a?b".
            val seenRoms = HashSet<String>()
            roms.forEach { (fileName, openStream) ->
                val sanitized = sanitizeFileName(fileName)
                // dedupe case-insensitively
                if (!seenRoms.add("roms/$sanitized".lowercase())) return@forEach
                // The stream is opened before putNextEntry, so a failed supplier leaves no empty
                // entry. A failure during copyTo is not caught and ends the backup.
                val input = runCatching { openStream() }.getOrNull() ?: return@forEach
                input.use { stream ->
                    zip.putNextEntry(ZipEntry("roms/$sanitized"))
                    stream.copyTo(zip)
                    zip.closeEntry()
                }
            }
        }
    }

    /** A filesystem-safe ROM file name; a blank result falls back to the default name. */
    fun sanitizeFileName(raw: String): String =
        raw.replace(Regex("""[\\/:*?"<>|]"""), "_").trim().ifEmpty { defaultRomName }

    /** Every file that counts as ROM progress. */
    fun walkSaveFiles(root: File): Sequence<File> =
        archiveDirectories.asSequence().flatMap { walkFiles(root, it) }

    /**
     * Reads a zip from [input], handing progress files under [localProgressDir] to
     * [writeProgressFile] as byte arrays and each ROM entry to [restoreRom] as an
     * [InputStream]. A throwing [restoreRom] aborts the whole restore. Returns the number
     * of entries restored.
     */
    fun readArchive(
        input: InputStream,
        localProgressDir: File,
        displayNameFor: (fileName: String, manifestName: String?) -> String,
        writeProgressFile: (destination: File, content: ByteArray) -> Unit,
        restoreRom: (romFileName: String, content: InputStream) -> Boolean = { _, _ -> false },
        onlyRom: String? = null,
    ): Int {
        // Canonical, so the containment check below compares it against the canonical destination.
        val root = localProgressDir.canonicalFile
        var entriesRestored = 0
        var displayNames: Map<String, String> = emptyMap()

        // nextEntry returns null at the end, which stops generateSequence.
        ZipInputStream(input.buffered()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                when {
                    // a corrupt manifest must not abort a restore
                    entry.name == "manifest.json" -> displayNames = runCatching {
                        val manifest = JSONObject(String(zip.readBytes(), Charsets.UTF_8))
                        manifest.keys().asSequence()
                            .associateWith { manifest.getString(it) }
                    }.getOrDefault(emptyMap())

                    // single-ROM restores skip every entry whose manifest display name
                    // is not onlyRom
                    onlyRom != null && !entry.isDirectory &&
                        romNameFromPath(entry.name)?.let { displayNames[it] } != onlyRom -> Unit

                    // Under onlyRom this branch is never reached: romNameFromPath returns null for
                    // roms/ paths, so the filter above skips them.
                    entry.name.startsWith("roms/") && !entry.isDirectory -> {
                        val romName = entry.name.removePrefix("roms/")
                        // Rejects an empty name (a bare roms/ entry) and nested paths like
                        // roms/a/b.gba.
                        if (romName.isNotEmpty() && !romName.contains('/')) {
                            // restoreRom gets the zip stream itself, and closing it would end
                            // reading of the remaining entries.
                            if (restoreRom(sanitizeFileName(romName), zip)) entriesRestored++
                        }
                    }

                    // displayNameFor can return any text; only the canonical-path check below
                    // decides whether the entry is written.
                    !entry.isDirectory -> {
                        val destination = File(
                            root,
                            rewriteEntryPath(entry.name) { fileName ->
                                displayNameFor(fileName, displayNames[fileName])
                            },
                        ).canonicalFile
                        // reject zip-slip style paths outside the archived directories
                        if (archiveDirectories.any { dir -> destination.path.startsWith(File(root, dir).path + File.separator) }) {
                            writeProgressFile(destination, zip.readBytes())
                            entriesRestored++
                        }
                    }
                }
                // Skips whatever part of the entry the handlers left unread.
                zip.closeEntry()
            }
        }
        return entriesRestored
    }

    /** Strips the directory and extension, recovering the ROM file name from a progress path. */
    fun romNameFromPath(entryPath: String): String? {
        val segments = entryPath.split('/')
        // pending_saves is not in knownDirectories, so its entries give null and are skipped under
        // onlyRom. saves/Game.v2.srm yields Game (cut at the first dot), and states/Game/1.st also
        // yields Game.
        if (segments.size < 2 || segments[0] !in knownDirectories) return null

        // per-ROM files use either `dir/rom/...` or `dir/rom.ext`
        return if (segments.size > 2) segments[1] else segments[1].substringBefore('.')
    }

    /** Rewrites a progress entry path so its ROM segment resolves to a local file name. */
    private fun rewriteEntryPath(entryName: String, displayNameFor: (String) -> String): String {
        // Paths outside knownDirectories, including pending_saves, come back unchanged.
        val segments = entryName.split('/')
        if (segments.size < 2 || segments[0] !in knownDirectories) return entryName
        val dir = segments[1]

        // states/Game/1.st becomes states/<name>/1.st, and saves/Game.v2.srm becomes
        // saves/<name>.v2.srm.
        return if (segments.size > 2) {
            // `saves/Remote Name/...` -> resolve the ROM directory
            (listOf(segments[0], displayNameFor(dir)) + segments.drop(2)).joinToString("/")
        } else {
            // `saves/Remote Name.srm` -> keep the extension around the resolved name
            val remote = dir.substringBefore('.')
            "${segments[0]}/${displayNameFor(remote)}${dir.removePrefix(remote)}"
        }
    }

    /**
     * Digest of the progress files under [localProgressDir] (path, size and modification
     * time of each), in sorted order so equal sets always produce the same value.
     */
    fun computeFingerprint(localProgressDir: File): String =
        walkSaveFiles(localProgressDir)
            .map { fileSignature(localProgressDir, it) }
            .sorted()
            .joinToString("|")
            .hashCode()
            .toString()

    private companion object {
        private val knownDirectories = setOf("saves", "states", "cheats", "patches")
    }
}
