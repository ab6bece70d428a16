package com.zendetec.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

/**
 * Decodes a cover image file to a Skia-backed [ImageBitmap].
 * Returns null when the file is missing or cannot be decoded.
 */
class CoverImageLoader(private val file: File) {
    /** Returns the decoded cover, or null if the file is missing or invalid. */
    suspend fun loadImage(scope: CoroutineScope): ImageBitmap? {
        // isFile is false for directories and missing paths, so both give null.
        return if (file.isFile) {
            // runCatching turns a read error or an undecodable file into null instead of throwing.
            runCatching { Image.makeFromEncoded(file.readBytes()).toComposeImageBitmap() }.getOrNull()
        } else {
            null
        }
    }
}
