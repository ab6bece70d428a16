package com.zendetec.desktop

/** String ids (indexes of ResourceKeys.mainKeys) that the desktop files name as `R.string.*`. */
object R {
    object string {
        const val section_buttons = 214
        const val section_turbo = 215
        const val section_combo = 216
        const val section_cheat = 217
        const val section_shortcut = 218
        const val label_filter_sharp = 478
        const val label_filter_smooth = 479
        const val label_filter_sharp_smooth = 480
        const val label_filter_lcd = 482
        const val label_filter_crt = 483
        const val pad_key_name = 651
    }
}
