/*
 * Describes each supported console as an enum entry holding its display names, ROM and BIOS file
 * rules, screen size, backup settings and package names. The companion resolves a `.jad`
 * descriptor or a `.zip` archive to a playable `.jar`. It also looks consoles up by id or by file
 * extension, and the extension lookup is limited to the consoles of the current edition.
 * createEmulator builds the core that each entry runs on.
 */
package com.zendetec.desktop

import com.zendetec.drive.DriveConfig
import com.zendetec.perfectgba.emulator.NativeEmulator
import java.io.File
import java.util.Locale
import java.util.zip.ZipFile

enum class ConsoleType(
    val id: String,
    val label: String,
    val appName: String,
    private val acceptedExtensions: List<String>,
    val screenWidth: Int,
    val screenHeight: Int,
    val defaultRomName: String,
    val minimumRomSize: Long,
    val biosFileName: String,
    val acceptedBiosSizes: Set<Int>,
    val drive: DriveConfig,
    val packageName: String,
    private val proPackageName: String,
    val colorStart: Long,
    val colorEnd: Long
) {
    /**
     * Arguments follow the constructor order; a BIOS is required only when acceptedBiosSizes is
     * non-empty, as here and for GBC.
     */
    GBA(
        "gba",
        "GBA",
        "Perfect Boy",
        listOf("gba"),
        NativeEmulator.WIDTH,
        NativeEmulator.HEIGHT,
        "game.gba",
        192,
        "gba_bios.bin",
        setOf(16_384),
        DriveConfig(
            backupName = "perfect-boy-backup.zip",
            itemKind = "gba-rom",
            legacyKind = "rom",
            legacyExtension = ".gba",
            itemFileExtension = ".gba"
        ),
        "com.zendetec.perfectgba",
        "com.zendetec.perfectgba.pro",
        0xFF7350F5,
        0xFF2A1878
    ),
    GBC(
        "gbc",
        "GB · GBC",
        "Perfect Boy Color",
        listOf("gb", "gbc", "sgb", "cgb", "dmg"),
        com.zendetec.perfectgbc.emulator.NativeEmulator.WIDTH,
        com.zendetec.perfectgbc.emulator.NativeEmulator.HEIGHT,
        "game.gbc",
        336,
        "gb_boot.bin",
        setOf(256, 2_304),
        DriveConfig(
            backupName = "perfect-boy-color-backup.zip",
            itemKind = "gbc-rom",
            legacyKind = "rom",
            legacyExtension = ".gb",
            itemFileExtension = ".gb"
        ),
        "com.zendetec.perfectgbc",
        "com.zendetec.perfectgbc.pro",
        0xFFFFA040,
        0xFFC2410C
    ),
    /**
     * The empty BIOS size set means requiresBios is false for this console.
     */
    NES(
        "nes",
        "NES",
        "Perfect 8-Bit",
        listOf("nes"),
        com.zendetec.perfect8bit.emulator.NativeEmulator.WIDTH,
        com.zendetec.perfect8bit.emulator.NativeEmulator.HEIGHT,
        "game.nes",
        16_400,
        "nes_bios.bin",
        emptySet(),
        DriveConfig(
            backupName = "perfect-8bit-backup.zip",
            itemKind = "nes-rom",
            itemFileExtension = ".nes"
        ),
        "com.zendetec.perfect8bit",
        "com.zendetec.perfect8bit.pro",
        0xFFFF7A6B,
        0xFF7E1420
    ),
    /**
     * Its screen size is given directly rather than taken from a native core, and its backup items
     * are zip files with their own naming keys.
     */
    JAR(
        "jar",
        "Java",
        "Perfect JAR",
        listOf("jar"),
        240,
        320,
        "game.jar",
        100,
        "jar_bios.bin",
        emptySet(),
        DriveConfig(
            backupName = "perfect-jar-backup.zip",
            itemKind = "jar-game",
            legacyKind = "game",
            legacyExtension = ".zip",
            itemFileExtension = ".zip",
            itemFilePrefix = "game-",
            itemContentType = "application/zip",
            nameKey = "gameName",
            sizeKey = "gameSize",
            boundaryPrefix = "pj-"
        ),
        "com.zendetec.perfectjar",
        "com.zendetec.perfectjar.pro",
        0xFF22C1AE,
        0xFF0B5560
    );

    /**
     * Same value as id.
     */
    val key: String get() = id

    /** The Play Store page of the PRO edition of this emulator. */
    val storeUrl: String
        get() = "https://play.google.com/store/apps/details?id=$proPackageName"

    fun isAvailable(): Boolean = true

    /**
     * False only for the Java entry, the same test isNotJava makes.
     */
    fun hasStoreListing(): Boolean = this != JAR

    fun requiresBios(): Boolean = acceptedBiosSizes.isNotEmpty()

    /**
     * Checks the lowercased extension against acceptedExtensions only, so a `.jad` file does not
     * match the Java entry here, although selectableExtensions lists it.
     */
    fun matchesFile(file: File): Boolean {
        val ext = file.extension.lowercase(Locale.ROOT)
        return acceptedExtensions.contains(ext)
    }

    /** Extensions that can be picked for this console; Java games also take `.jad` descriptors. */
    val selectableExtensions: List<String>
        get() = if (this == JAR) acceptedExtensions + JAD else acceptedExtensions

    fun isNotJava(): Boolean = this != JAR

    fun createEmulator(): Emulator = when (this) {
        GBA -> NativeEmulator()
        GBC -> com.zendetec.perfectgbc.emulator.NativeEmulator()
        NES -> com.zendetec.perfect8bit.emulator.NativeEmulator()
        // Java games use J2meCore instead of a native core.
        JAR -> J2meCore()
    }

    companion object {

        const val JAD = "jad"

        fun isJadFile(file: File): Boolean =
            file.extension.equals(JAD, ignoreCase = true)

        /**
         * A `.jad` is only a descriptor; finds the `.jar` it names in
         * `MIDlet-Jar-URL`, or else one with the same base name, in its folder.
         */
        fun findJarForJad(jad: File): File? {
            val folder = jad.absoluteFile.parentFile ?: return null

            // Keeps only the file name from the first MIDlet-Jar-URL value, e.g. "MIDlet-Jar-URL:
            // dl/game.jar?x=1" gives "game.jar"; an unreadable file or a blank value leaves no
            // name.
            val name = runCatching { jad.readLines(Charsets.UTF_8) }
                .getOrDefault(emptyList())
                .firstOrNull { line ->
                    line.trim().startsWith("MIDlet-Jar-URL:", ignoreCase = true)
                }
                ?.substringAfter(':')
                ?.trim()
                ?.substringBefore('?')
                ?.substringAfterLast('/')
                ?.substringAfterLast('\\')
                ?.takeIf { it.isNotEmpty() }

            // The named jar is tried before the same-base-name fallback, and both are matched
            // case-insensitively against plain files in the folder.
            val candidates = listOfNotNull(name, "${jad.nameWithoutExtension}.jar")
            // A folder that cannot be listed yields no files, so the result is null.
            val files = folder.listFiles().orEmpty()

            return candidates.firstNotNullOfOrNull { candidate ->
                files.firstOrNull { it.isFile && it.name.equals(candidate, ignoreCase = true) }
            }
        }

        /** A `.zip` archive, which may carry a Java game inside. */
        fun isZip(file: File): Boolean = file.extension.equals("zip", ignoreCase = true)

        /**
         * Copies the first `.jar` inside [zip] to `<data>/jar/files/extracted/<zip name>/` and returns the copy; null
         * when the archive holds no `.jar` or cannot be read.
         */
        fun extractJar(zip: File): File? = runCatching {
            // The early return inside use still closes the archive; any read or write failure ends
            // in null.
            ZipFile(zip).use { archive ->
                val entry = archive.entries().asSequence()
                    .firstOrNull { !it.isDirectory && it.name.endsWith(".jar", ignoreCase = true) } ?: return null
                val dir = DataDirectory.resolveSubdir("${JAR.id}/files/extracted/${zip.nameWithoutExtension}")
                // Only the entry's last path segment is kept, so the copy lands directly in the
                // extraction folder and replaces any file of the same name there.
                File(dir, entry.name.substringAfterLast('/')).also { jar ->
                    archive.getInputStream(entry).use { input -> jar.outputStream().use(input::copyTo) }
                }
            }
        }.getOrNull()

        /**
         * Matches on id; a null or unknown key gives null.
         */
        fun findById(key: String?): ConsoleType? = entries.firstOrNull { it.id == key }

        /**
         * Searches only the edition's consoles and uses selectableExtensions, so a `.jad` resolves
         * to the Java entry; the shown extension lists do not overlap, so the console order does
         * not change the result.
         */
        fun findConsole(file: File): ConsoleType? =
            EditionConfig.consoles.firstOrNull { file.extension.lowercase(Locale.ROOT) in it.selectableExtensions }
    }
}
