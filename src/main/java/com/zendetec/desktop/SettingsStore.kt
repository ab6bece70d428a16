/*
 * Maps each EmulatorSettings field, including its nested general, advanced and video groups, to
 * one flat key in a properties-backed store. load rebuilds the whole object and gives each missing
 * or unreadable entry a default, and save writes the fields back under the same keys. Enums are
 * stored by name and floats as text, so the two methods must keep matching formats.
 */
package com.zendetec.desktop

import com.zendetec.drive2.PropertiesStore
import java.io.File

/**
 * Persists the desktop emulation [EmulatorSettings].
 */
class SettingsStore(file: File) {

    private val store = PropertiesStore(file)

    /**
     * Enum values must match a stored name exactly; a missing or unknown name falls back to the
     * listed default, so renaming a constant resets saved choices. Screen size is clamped after
     * parsing: a stored 0.3 loads as 0.5, and 1.4 loads as 1.0.
     */
    fun load(): EmulatorSettings = EmulatorSettings(
        audioEnabled = store.getBoolean(KEY_AUDIO, true),
        volume = readFloat(KEY_VOLUME, 0.80f),
        appTheme = store.getString(KEY_THEME)?.let { raw ->
            ThemeMode.entries.firstOrNull { it.name == raw }
        } ?: ThemeMode.SYSTEM,
        language = store.getString(KEY_LANGUAGE)?.takeIf { it.isNotEmpty() },
        general = GeneralOptions(
            cheatsEnabled = store.getBoolean(KEY_CHEATS, true),
            romPatching = store.getBoolean(KEY_ROM_PATCHING, true),
            autoSaveLoad = store.getBoolean(KEY_AUTOSAVE_LOAD, true),
            fastForwardSpeed = store.getString(KEY_FF_SPEED)?.let { raw ->
                SpeedMode.entries.firstOrNull { it.name == raw }
            } ?: SpeedMode.MAX,
            fastForwardHold = store.getBoolean(KEY_FF_HOLD, false),
            confirmClose = store.getBoolean(KEY_CONFIRM_CLOSE, true),
            fullScreen = store.getBoolean(KEY_FULL_SCREEN, false),
        ),
        advanced = AdvancedOptions(
            useBios = store.getBoolean(KEY_USE_BIOS, false),
            bootBios = store.getBoolean(KEY_BOOT_BIOS, false),
            speedHack = store.getBoolean(KEY_SPEED_HACK, true),
        ),
        video = VideoOptions(
            stretchToFit = store.getBoolean(KEY_STRETCH, false),
            screenSize = readFloat(KEY_SCREEN_SIZE, 1.0f).coerceIn(0.5f, 1.0f),
            integerScaling = store.getBoolean(KEY_INTEGER_SCALE, false),
            colorCorrection = store.getBoolean(KEY_COLOR_CORRECTION, false),
            filter = store.getString(KEY_FILTER)?.let { raw ->
                VideoFilter.entries.firstOrNull { it.name == raw }
            } ?: VideoFilter.SHARP,
            gbcColors = store.getBoolean(KEY_GBC_COLORS, true),
            ntscFilter = store.getBoolean(KEY_NTSC_FILTER, false),
        ),
        libraryView = store.getString(KEY_LIBRARY_VIEW)?.let { raw ->
            ViewMode.entries.firstOrNull { it.name == raw }
        } ?: ViewMode.CARTRIDGES,
        console = store.getString(KEY_CONSOLE),
    )

    /**
     * Writes every field under the key that load reads, in the format load expects: booleans
     * directly, floats via toString and enums by name.
     */
    fun save(settings: EmulatorSettings) = store.edit {
        putBoolean(KEY_AUDIO, settings.audioEnabled)
        // Volume is kept as text and parsed back by readFloat, and load does not clamp it.
        putString(KEY_VOLUME, settings.volume.toString())
        putString(KEY_THEME, settings.appTheme.name)
        // A null language is stored as an empty string, which load turns back into null.
        putString(KEY_LANGUAGE, settings.language ?: "")
        putBoolean(KEY_CHEATS, settings.general.cheatsEnabled)
        putBoolean(KEY_ROM_PATCHING, settings.general.romPatching)
        putBoolean(KEY_AUTOSAVE_LOAD, settings.general.autoSaveLoad)
        putString(KEY_FF_SPEED, settings.general.fastForwardSpeed.name)
        putBoolean(KEY_FF_HOLD, settings.general.fastForwardHold)
        putBoolean(KEY_CONFIRM_CLOSE, settings.general.confirmClose)
        putBoolean(KEY_FULL_SCREEN, settings.general.fullScreen)
        putBoolean(KEY_USE_BIOS, settings.advanced.useBios)
        putBoolean(KEY_BOOT_BIOS, settings.advanced.bootBios)
        putBoolean(KEY_SPEED_HACK, settings.advanced.speedHack)
        putBoolean(KEY_STRETCH, settings.video.stretchToFit)
        // Written as is; load later coerces it into 0.5 to 1.0.
        putString(KEY_SCREEN_SIZE, settings.video.screenSize.toString())
        putBoolean(KEY_INTEGER_SCALE, settings.video.integerScaling)
        putBoolean(KEY_COLOR_CORRECTION, settings.video.colorCorrection)
        putString(KEY_FILTER, settings.video.filter.name)
        putBoolean(KEY_GBC_COLORS, settings.video.gbcColors)
        putBoolean(KEY_NTSC_FILTER, settings.video.ntscFilter)
        putString(KEY_LIBRARY_VIEW, settings.libraryView.name)
        // A null console writes nothing, so load keeps returning the last non-null console saved.
        settings.console?.let { putString(KEY_CONSOLE, it) }
    }

    /**
     * Missing or non-numeric text returns the default; for example "0.5" gives 0.5f and "loud"
     * gives the default.
     */
    private fun readFloat(key: String, default: Float): Float =
        store.getString(key)?.toFloatOrNull() ?: default

    /**
     * These strings are the stored key names; changing one leaves earlier saved values unread, so
     * those fields load as defaults.
     */
    private companion object {
        const val KEY_AUDIO = "audio_enabled"
        const val KEY_VOLUME = "volume"
        const val KEY_THEME = "app_theme"
        const val KEY_LANGUAGE = "app_language"
        const val KEY_CHEATS = "cheats_enabled"
        const val KEY_ROM_PATCHING = "rom_patching"
        const val KEY_AUTOSAVE_LOAD = "auto_save_load"
        const val KEY_FF_SPEED = "ff_speed"
        const val KEY_FF_HOLD = "ff_hold"
        const val KEY_CONFIRM_CLOSE = "confirm_close"
        const val KEY_FULL_SCREEN = "full_screen"
        const val KEY_USE_BIOS = "use_bios"
        const val KEY_BOOT_BIOS = "boot_bios"
        const val KEY_SPEED_HACK = "speed_hack"
        const val KEY_STRETCH = "stretch_to_fit"
        const val KEY_SCREEN_SIZE = "screen_size"
        const val KEY_INTEGER_SCALE = "integer_scaling"
        const val KEY_COLOR_CORRECTION = "color_correction"
        const val KEY_FILTER = "video_filter"
        const val KEY_GBC_COLORS = "gbc_colors"
        const val KEY_NTSC_FILTER = "ntsc_filter"
        const val KEY_LIBRARY_VIEW = "library_view"
        const val KEY_CONSOLE = "last_console"
    }
}
