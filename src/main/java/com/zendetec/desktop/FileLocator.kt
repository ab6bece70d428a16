/*
 * Resolves a name in the data directory, first copying the file from the gba subfolder when only
 * that copy exists.
 */
package com.zendetec.desktop

import java.io.File

object FileLocator {
    fun locate(name: String): File {
        val file = File(DataDirectory.dataDir, name)
        val legacy = File(DataDirectory.dataDir, "gba/$name")

        if (!file.exists() && legacy.isFile) {
            runCatching { legacy.copyTo(file) }
        }

        return file
    }
}
