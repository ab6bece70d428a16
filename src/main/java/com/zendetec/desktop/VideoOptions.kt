/*
 * These defaults match the fallbacks SettingsStore.load uses, and load keeps screenSize within 0.5
 * to 1.0.
 */
package com.zendetec.desktop

/**
 * Persisted canvas and scaling settings.
 */
data class VideoOptions(
    val stretchToFit: Boolean = false,
    val screenSize: Float = 1.0f,
    val integerScaling: Boolean = false,
    val colorCorrection: Boolean = false,
    val filter: VideoFilter = VideoFilter.SHARP,
    val gbcColors: Boolean = true,
    val ntscFilter: Boolean = false,
) {
    companion object
}
