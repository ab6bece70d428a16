/*
 * Fetches image bytes through AdRepository and decodes them with Skia into a Compose ImageBitmap.
 * It yields null when the fetch returns null.
 */
package com.zendetec.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.zendetec.desktop.AdRepository
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

internal class DecodeImageCoroutine(private val url: String) {
    suspend fun runSuspend(scope: CoroutineScope): ImageBitmap? {
        val bytes = AdRepository.fetchImage(url) ?: return null
        // A decode exception is caught by runCatching and becomes null instead of propagating.
        return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    }
}
