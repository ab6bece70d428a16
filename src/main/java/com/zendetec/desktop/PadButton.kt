package com.zendetec.desktop

/**
 * Botões de gamepad que podem ser associados no mapeamento de controles.
 * Cada botão tem um código inteiro a partir de CODE_BASE.
 */
enum class PadButton(val label: String) {
    A("A"),
    B("B"),
    X("X"),
    Y("Y"),
    LB("LB"),
    RB("RB"),
    LT("LT"),
    RT("RT"),
    BACK("Back"),
    START("Start"),
    L3("L3"),
    R3("R3"),
    DPAD_UP("D-pad ↑"),
    DPAD_DOWN("D-pad ↓"),
    DPAD_LEFT("D-pad ←"),
    DPAD_RIGHT("D-pad →"),
    STICK_UP("L-stick ↑"),
    STICK_DOWN("L-stick ↓"),
    STICK_LEFT("L-stick ←"),
    STICK_RIGHT("L-stick →");

    companion object {
        /**
         * Codes start at 0x40000000, well above the small key codes they share an int with.
         */
        const val CODE_BASE = 0x4000_0000
        /**
         * The range ends at CODE_BASE + 20 (exclusive), e.g. 0x40000013 is STICK_RIGHT.
         */
        fun isCode(code: Int): Boolean = code in CODE_BASE until CODE_BASE + entries.size
        fun fromCode(code: Int): PadButton? = if (isCode(code)) entries[code - CODE_BASE] else null
    }

    /** Código inteiro do botão: CODE_BASE mais a posição na enum. */
    val code: Int get() = CODE_BASE + ordinal
}
