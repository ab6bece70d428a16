package com.zendetec.desktop

/**
 * The rebindable input actions, grouped by [InputSection]. [COMBO] members bind two real buttons at once
 * (the chord); cheat and shortcut actions bind no emulated button.
 */
enum class KeyBinding(val label: Int, val group: InputSection, val buttons: Set<Int> = emptySet()) {
    /**
     * The set holds emulated button indices; R maps to 8 and L to 9, and RIGHT to 4 and LEFT to 5,
     * so entries do not follow declaration order.
     */
    A(219, InputSection.BUTTONS, setOf(0)),
    B(220, InputSection.BUTTONS, setOf(1)),
    L(221, InputSection.BUTTONS, setOf(9)),
    R(222, InputSection.BUTTONS, setOf(8)),
    START(223, InputSection.BUTTONS, setOf(3)),
    SELECT(224, InputSection.BUTTONS, setOf(2)),
    UP(225, InputSection.BUTTONS, setOf(6)),
    DOWN(226, InputSection.BUTTONS, setOf(7)),
    LEFT(227, InputSection.BUTTONS, setOf(5)),
    RIGHT(228, InputSection.BUTTONS, setOf(4)),

    /**
     * Turbo entries reuse the indices of their plain buttons; they differ only by group.
     */
    TURBO_A(229, InputSection.TURBO, setOf(0)),
    TURBO_B(230, InputSection.TURBO, setOf(1)),
    TURBO_L(231, InputSection.TURBO, setOf(9)),
    TURBO_R(232, InputSection.TURBO, setOf(8)),

    /**
     * Each chord presses both indices together; diagonals pair a vertical and a horizontal
     * direction.
     */
    UP_LEFT(233, InputSection.COMBO, setOf(6, 5)),
    UP_RIGHT(234, InputSection.COMBO, setOf(6, 4)),
    DOWN_LEFT(235, InputSection.COMBO, setOf(7, 5)),
    DOWN_RIGHT(236, InputSection.COMBO, setOf(7, 4)),
    A_B(237, InputSection.COMBO, setOf(0, 1)),
    L_R(238, InputSection.COMBO, setOf(9, 8)),
    L_A(239, InputSection.COMBO, setOf(9, 0)),
    L_B(240, InputSection.COMBO, setOf(9, 1)),
    R_A(241, InputSection.COMBO, setOf(8, 0)),
    R_B(242, InputSection.COMBO, setOf(8, 1)),

    // Actions without an emulated button of their own.
    CHEATS_TOGGLE(243, InputSection.CHEAT),
    QUICK_SAVE(244, InputSection.SHORTCUT),
    QUICK_LOAD(245, InputSection.SHORTCUT),
    FAST_FORWARD(246, InputSection.SHORTCUT),
    SCREENSHOT(247, InputSection.SHORTCUT),
    MENU(248, InputSection.SHORTCUT),
    ;

    /**
     * True exactly for the entries declared without buttons, so these actions need handling
     * outside the emulated input.
     */
    val isCheatOrShortcut: Boolean
        get() = group == InputSection.CHEAT || group == InputSection.SHORTCUT
}
