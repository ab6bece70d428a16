/*
 * Adds to the shared core a way to load a ROM file with core options.
 */
package com.zendetec.desktop

import com.zendetec.emulator.EmulatorCore
import com.zendetec.perfectgba.emulator.CoreOptions
import java.io.File

interface Emulator : EmulatorCore {
    fun open(rom: File, options: CoreOptions): Boolean
}
