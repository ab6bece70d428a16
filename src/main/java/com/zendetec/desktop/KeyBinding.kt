/*
 * Defines the rebindable input actions as an enum, each with a label number, an InputSection group
 * and the set of emulated key codes it presses. Button and turbo entries carry one key, combo
 * entries two, and the cheat and shortcut entries none. isCheatOrShortcut picks out those keyless
 * actions.
 */
package com.zendetec.desktop

import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_A
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_B
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_DOWN
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_L
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_LEFT
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_R
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_RIGHT
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_SELECT
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_START
import com.zendetec.perfectgba.emulator.NativeEmulator.Companion.KEY_UP

/**
 * The rebindable input actions, grouped by [InputSection]. [COMBO] members bind two real buttons at once
 * (the chord); cheat and shortcut actions bind no emulated button.
 */
enum class KeyBinding(val label: Int, val group: InputSection, val buttons: Set<Int> = emptySet()) {
    A(219, InputSection.BUTTONS, setOf(KEY_A)),
    B(220, InputSection.BUTTONS, setOf(KEY_B)),
    L(221, InputSection.BUTTONS, setOf(KEY_L)),
    R(222, InputSection.BUTTONS, setOf(KEY_R)),
    START(223, InputSection.BUTTONS, setOf(KEY_START)),
    SELECT(224, InputSection.BUTTONS, setOf(KEY_SELECT)),
    UP(225, InputSection.BUTTONS, setOf(KEY_UP)),
    DOWN(226, InputSection.BUTTONS, setOf(KEY_DOWN)),
    LEFT(227, InputSection.BUTTONS, setOf(KEY_LEFT)),
    RIGHT(228, InputSection.BUTTONS, setOf(KEY_RIGHT)),

    /**
     * Each turbo entry holds the same single key as its plain counterpart, so only the group tells
     * A from TURBO_A. Code that looks a binding up by its buttons must not assume they are unique.
     */
    TURBO_A(229, InputSection.TURBO, setOf(KEY_A)),
    TURBO_B(230, InputSection.TURBO, setOf(KEY_B)),
    TURBO_L(231, InputSection.TURBO, setOf(KEY_L)),
    TURBO_R(232, InputSection.TURBO, setOf(KEY_R)),

    /**
     * A combo sets two keys at once, so both are pressed together when it fires. The diagonals
     * pair one vertical with one horizontal direction.
     */
    UP_LEFT(233, InputSection.COMBO, setOf(KEY_UP, KEY_LEFT)),
    UP_RIGHT(234, InputSection.COMBO, setOf(KEY_UP, KEY_RIGHT)),
    DOWN_LEFT(235, InputSection.COMBO, setOf(KEY_DOWN, KEY_LEFT)),
    DOWN_RIGHT(236, InputSection.COMBO, setOf(KEY_DOWN, KEY_RIGHT)),
    A_B(237, InputSection.COMBO, setOf(KEY_A, KEY_B)),
    L_R(238, InputSection.COMBO, setOf(KEY_L, KEY_R)),
    L_A(239, InputSection.COMBO, setOf(KEY_L, KEY_A)),
    L_B(240, InputSection.COMBO, setOf(KEY_L, KEY_B)),
    R_A(241, InputSection.COMBO, setOf(KEY_R, KEY_A)),
    R_B(242, InputSection.COMBO, setOf(KEY_R, KEY_B)),

    // Actions without an emulated button of their own.
    CHEATS_TOGGLE(243, InputSection.CHEAT),
    /**
     * These take the default empty buttons set and so press no emulated key.
     */
    QUICK_SAVE(244, InputSection.SHORTCUT),
    QUICK_LOAD(245, InputSection.SHORTCUT),
    FAST_FORWARD(246, InputSection.SHORTCUT),
    SCREENSHOT(247, InputSection.SHORTCUT),
    MENU(248, InputSection.SHORTCUT),
    ;

    /**
     * True for exactly the six entries with an empty buttons set: CHEATS_TOGGLE and the five
     * SHORTCUT entries.
     */
    val isCheatOrShortcut: Boolean
        get() = group == InputSection.CHEAT || group == InputSection.SHORTCUT
}
