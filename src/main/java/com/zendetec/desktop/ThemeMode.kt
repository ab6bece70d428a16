/*
 * Lists the three theme choices, each with an integer label value.
 */
package com.zendetec.desktop

enum class ThemeMode(val label: Int) {
    SYSTEM(188),
    LIGHT(189),
    DARK(190)
}
