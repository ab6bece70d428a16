package com.zendetec.desktop

import com.zendetec.perfectgba.emulator.CoreOptions
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import com.zendetec.perfect8bit.emulator.NativeEmulator as NesEmulator
import com.zendetec.perfectgba.emulator.NativeEmulator as GbaEmulator
import com.zendetec.perfectgbc.emulator.NativeEmulator as GbcEmulator

/** The three native cores (the stand-in at -Dperfect.natives) running tiny ROMs made here. */
class NativeEmulatorTest {
    /**
     * Fresh per test; holds each ROM file written by open.
     */
    @TempDir lateinit var dir: File

    /** Each ROM shows [released] while A is up and [pressed] while A is held; [cheat] makes it show [cheated]. */
    private class Console(
        val name: String, val create: () -> Emulator, val rom: ByteArray, val options: CoreOptions, val size: Int,
        val released: Int, val pressed: Int, val cheat: String, val cheated: Int,
    )

    /**
     * size is the screen's pixel count. Colours are ARGB as runFrame writes them.
     */
    private val consoles = listOf(
        Console("gba", ::GbaEmulator, gbaRom(), CoreOptions(), 240 * 160,
            0xFF000000.toInt(), 0xFFFF0000.toInt(), "82000000 7C00", 0xFF0000FF.toInt()),
        Console("gbc", ::GbcEmulator, gbRom(), CoreOptions(palette = GbcEmulator.DMG_PALETTE), 160 * 144,
            GbcEmulator.DMG_PALETTE[0], GbcEmulator.DMG_PALETTE[3], "001-57F", GbcEmulator.DMG_PALETTE[3]),
        Console("nes", ::NesEmulator, nesRom(), CoreOptions(), 256 * 240,
            0xFFB53120.toInt(), 0xFF5CE430.toInt(), "C036:2A", 0xFF5CE430.toInt()),
    )

    private fun open(console: Console, battery: ByteArray? = null): Emulator {
        /**
         * The ROM file is named after the console, with no extension.
         */
        val rom = File(dir, console.name).apply { writeBytes(console.rom) }
        /**
         * copy keeps each console's options, such as the DMG palette, while adding the battery.
         */
        return console.create().also { assertTrue(it.open(rom, console.options.copy(battery = battery)), console.name) }
    }

    /** Runs a few frames and checks that most of the last one is [colour]. */
    private fun Emulator.shows(console: Console, colour: Int) {
        val pixels = IntArray(console.size)
        // Ten frames give each ROM time to run its setup and write the colour.
        repeat(10) { runFrame(pixels) }
                // More than 90% must match, e.g. more than 34560 of GBA's 38400 pixels. The
                // message shows the first pixel in hex.
                assertTrue(pixels.count { it == colour } > console.size * 9 / 10, "${console.name} ${pixels[0].toUInt().toString(16)}")
    }

    @Test
    fun `frames show the rom's colour, a key press reaches the core, sound comes out`() {
        for (c in consoles) {
            val emulator = open(c)
            emulator.shows(c, c.released)
            // Any sample in one 4096-sample drain counts as sound.
            assertTrue(emulator.drainAudio(ShortArray(4096)) > 0, c.name)
            // The GBA key index is used for all three cores, so they share one key bit layout.
            emulator.setKeys(1 shl GbaEmulator.KEY_A)
            emulator.shows(c, c.pressed)
            emulator.close()
        }
    }

    @Test
    fun `a saved state loads back, a foreign one is refused`() {
        for (c in consoles) {
            val emulator = open(c)
            // Ten frames after state, the core was at later. Loading state and running ten frames
            // again must give the same bytes, so both saving and emulation must be deterministic.
            val state = emulator.saveState()!!
            emulator.shows(c, c.released)
            val later = emulator.saveState()!!
            emulator.shows(c, c.released)
            assertTrue(emulator.loadState(state), c.name)
            emulator.shows(c, c.released)
            assertContentEquals(later, emulator.saveState(), c.name)
            // A 16-byte buffer that no core produced must be refused rather than loaded.
            assertFalse(emulator.loadState(ByteArray(16)), c.name)
            emulator.close()
        }
    }

    @Test
    fun `battery data given at open is what the core saves`() {
        for (c in consoles) {
            // The battery size comes from a first open, so the test data fits each cartridge's
            // save RAM.
            val size = open(c).run { saveBattery()!!.size.also { close() } }
            // Bytes 0, 1, 2 … wrapping at 256, so a shift or a fill would not compare equal.
            val battery = ByteArray(size) { it.toByte() }
            val emulator = open(c, battery)
            emulator.shows(c, c.released)
            assertContentEquals(battery, emulator.saveBattery(), c.name)
            emulator.close()
        }
    }

    @Test
    fun `cheats of the console's form apply, others are refused`() {
        for (c in consoles) {
            val emulator = open(c)
            // One result per code, in order: the console's own form is taken and free text is
            // refused.
            assertContentEquals(booleanArrayOf(true, false), emulator.setCheats(listOf(c.cheat, "not a code!")), c.name)
            emulator.shows(c, c.cheated)
            emulator.close()
        }
    }

    @Test
    fun `cheats turned off stop acting`() {
        // The GBA code writes RAM, which keeps what it last held; the others patch the ROM.
        for (c in consoles.filter { it.name != "gba" }) {
            val emulator = open(c)
            emulator.setCheats(listOf(c.cheat))
            emulator.shows(c, c.cheated)
            emulator.setCheats(emptyList())
            emulator.shows(c, c.released)
            emulator.close()
        }
    }

    companion object {
        /**
         * Little-endian: byte b of word i goes to at + i*4 + b, so 0xEA00002E is written 2E 00 00
         * EA.
         */
        fun words(rom: ByteArray, at: Int, vararg words: Long) = words.forEachIndexed { i, w ->
            for (b in 0..3) rom[at + i * 4 + b] = (w shr (8 * b)).toByte()
        }
        /**
         * Only the low 8 bits of each value are kept.
         */
        fun bytes(rom: ByteArray, at: Int, vararg bytes: Int) = bytes.forEachIndexed { i, b -> rom[at + i] = b.toByte() }

        /** ARM: backdrop colour = the halfword at 0x02000000 (black), or red while A (KEYINPUT bit 0 low) is held. */
        fun gbaRom() = ByteArray(0x200).also {
            words(it, 0, 0xEA00002E) // b 0xC0
            bytes(it, 0xB2, 0x96)
            words(it, 0xC0,
                0xE3A00405, 0xE3A02301, 0xE3A01000, 0xE1C210B0, // r0 = palette, r2 = io, DISPCNT = 0
                0xE2824E13, 0xE3A05402, 0xE1D430B0, 0xE3130001, // r4 = KEYINPUT, r5 = EWRAM; loop: A held?
                0x03A0101F, 0x11D510B0, 0xE1C010B0, 0xEAFFFFF9) // red : EWRAM[0] -> backdrop; b loop
        }

        /** DMG, MBC1+RAM+battery: BGP = 0 (shade 0), or 3 (shade 3 for colour 0) while A is held. */
        fun gbRom() = ByteArray(0x8000).also {
            bytes(it, 0x100, 0x00, 0xC3, 0x50, 0x01, 0xCE, 0xED, 0x66, 0x66) // jp 0x150; logo start
            bytes(it, 0x147, 0x03, 0x00, 0x02)
            bytes(it, 0x150, 0x3E, 0x10, 0xE0, 0x00, 0xF0, 0x00, 0xE6, 0x01, 0x28, 0x03, // buttons; A held?
                0xAF, 0x18, 0x02, 0x3E, 0x03, 0xE0, 0x47, 0x18, 0xED)               // a = 0 : 3 -> BGP; loop
        }

        /** NROM with battery: backdrop = colours[A] ($16 red, $2A green), written in vblank with rendering off. */
        fun nesRom() = ByteArray(16 + 0x4000 + 0x2000).also {
            bytes(it, 0, 0x4E, 0x45, 0x53, 0x1A, 1, 1, 0x02)
            bytes(it, 16, 0x78, 0xA9, 0x00, 0x8D, 0x01, 0x20, // sei; PPUMASK = 0
                0x2C, 0x02, 0x20, 0x10, 0xFB,                              // loop: wait for vblank
                0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, // strobe the pad
                0xAD, 0x16, 0x40, 0x29, 0x01, 0xAA,                        // x = A
                0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, // PPUADDR = $3F00
                0xBD, 0x36, 0xC0, 0x8D, 0x07, 0x20,                       // PPUDATA = colours,x
                0xA9, 0x00, 0x8D, 0x06, 0x20, 0x8D, 0x06, 0x20, 0x4C, 0x06, 0xC0, // PPUADDR = 0; jmp loop
                0x16, 0x2A)                                                // colours
            bytes(it, 16 + 0x3FFA, 0x00, 0xC0, 0x00, 0xC0, 0x00, 0xC0)  // vectors -> $C000
        }
    }
}
