/*
 * Each section carries a string resource id that supplies its display title.
 */
package com.zendetec.desktop

/** Input legend sections. */
enum class InputSection(val title: Int) {
    BUTTONS(R.string.section_buttons),
    TURBO(R.string.section_turbo),
    COMBO(R.string.section_combo),
    CHEAT(R.string.section_cheat),
    SHORTCUT(R.string.section_shortcut),
}
