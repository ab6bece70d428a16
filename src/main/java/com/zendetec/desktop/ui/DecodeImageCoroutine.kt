package com.zendetec.desktop.ui

import androidx.compose.e.h.C
import androidx.compose.e.h.at
import com.zendetec.desktop.AdRepository
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image

/**
 * Loads an image from url; returns null when fetching or decoding fails.
 */
internal class DecodeImageCoroutine(private val url: String) {
    suspend fun runSuspend(scope: CoroutineScope): C? {
        // A null fetch result skips decoding entirely.
        val bytes = AdRepository.fetchImage(url) ?: return null
        // Decoding exceptions are caught and turned into null instead of propagating.
        return runCatching { at.a(Image.makeFromEncoded(bytes)) }.getOrNull()
    }
}
