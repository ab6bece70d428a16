/*
 * Checks that settings, per-game overrides and key bindings survive a save and reload through
 * their stores, and how each store treats bad or old input. Each read uses a new store, so the
 * asserts see what reached the file, not what an instance kept in memory. All files sit in the
 * shared TestData folder.
 */
package com.zendetec.desktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SettingsStoresTest {
    private val dir = TestData.dir

    @Test
    fun `emulator settings round trip through the data folder file`() {
        val settings = EmulatorSettings(
            audioEnabled = false, volume = 0.3f, appTheme = ThemeMode.DARK, language = "pt",
            general = GeneralOptions(cheatsEnabled = false, fastForwardSpeed = SpeedMode.X4, fastForwardHold = true),
            advanced = AdvancedOptions(useBios = true, bootBios = true, speedHack = false),
            video = VideoOptions(screenSize = 0.7f, filter = VideoFilter.CRT, gbcColors = false, ntscFilter = true),
            libraryView = ViewMode.LIST, console = "nes",
        )
        // Two separate stores over the same located file; equality shows every field, enums and
        // floats alike, survives the trip.
        SettingsStore(FileLocator.locate("emulator_settings.properties")).save(settings)
        assertEquals(settings, SettingsStore(FileLocator.locate("emulator_settings.properties")).load())
        assertTrue(File(dir, "emulator_settings.properties").isFile)
    }

    @Test
    fun `unknown or out of range values fall back and a legacy file is copied up`() {
        // The file exists only under the gba subfolder; locating it copies it to the top of the
        // data folder, which the next assert checks.
        File(dir, "gba").mkdirs()
        File(dir, "gba/legacy_settings.properties").writeText("video_filter=XBR\nscreen_size=3\nff_speed=X9\nvolume=loud\n")
        val loaded = SettingsStore(FileLocator.locate("legacy_settings.properties")).load()
        assertTrue(File(dir, "legacy_settings.properties").isFile)
        // Each bad value falls back on its own: XBR to SHARP, screen size 3 to 1.0, X9 to MAX and
        // the unreadable volume to 0.8.
        assertEquals(VideoFilter.SHARP, loaded.video.filter)
        assertEquals(1.0f, loaded.video.screenSize)
        assertEquals(SpeedMode.MAX, loaded.general.fastForwardSpeed)
        assertEquals(0.8f, loaded.volume)
    }

    @Test
    fun `per-game overrides persist and AUTO removes the key`() {
        // One file is shared by three stores, each writing its own keys.
        val file = File(dir, "overrides_test.properties")
        SaveTypeStore(file).setSaveType("g1", SaveType.FLASH1M)
        PreferenceStore(file).writeModel("g2", GbModel.SGB)
        RegionStore(file).saveRegion("g3", VideoRegion.PAL)
        assertEquals(SaveType.FLASH1M, SaveTypeStore(file).getSaveType("g1"))
        assertEquals(GbModel.SGB, PreferenceStore(file).readModel("g2"))
        assertEquals(VideoRegion.PAL, RegionStore(file).loadRegion("g3"))
        SaveTypeStore(file).setSaveType("g1", SaveType.AUTO)
        assertFalse("g1" in file.readText())
        // Clearing through PreferenceStore empties the shared file, so the region RegionStore
        // wrote reads back as AUTO.
        PreferenceStore(file).clear()
        assertEquals(VideoRegion.AUTO, RegionStore(file).loadRegion("g3"))
    }

    @Test
    fun `key bindings save, reload, and merge the pad defaults once`() {
        val file = File(dir, "key_mapping_test.properties")
        assertEquals(KeyBindings.defaultBindings, KeyBindings(file).getBindings())
        // A mapping saved before pad support: the pad defaults join it once, the user's keys stay.
        file.writeText("keys=90=START,38=NOPE\n")
        val merged = KeyBindings(file).getBindings()
        assertEquals(KeyBinding.START, merged[90])
        assertEquals(KeyBinding.A, merged[PadButton.A.code])
        // A binding to an unknown name such as NOPE is dropped rather than kept.
        assertFalse(38 in merged)
        // A save replaces the whole mapping, and the pad defaults are not merged in again on
        // reload.
        KeyBindings(file).save(mapOf(90 to KeyBinding.B))
        assertEquals(mapOf(90 to KeyBinding.B), KeyBindings(file).getBindings())
    }
}
