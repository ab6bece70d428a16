package com.zendetec.desktop

/** Préférences de l'émulateur. */
data class EmulatorSettings(
    val audioEnabled: Boolean = true,
    val volume: Float = 0.8f,
    val appTheme: ThemeMode = ThemeMode.SYSTEM,
    val language: String? = null,
    val general: GeneralOptions = GeneralOptions(),
    val advanced: AdvancedOptions = AdvancedOptions(),
    val video: VideoOptions = VideoOptions(),
    /** Manière d'afficher la bibliothèque. */
    val libraryView: ViewMode = ViewMode.CARTRIDGES,

    val console: String? = null,
)
