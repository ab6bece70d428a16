/*
 * Lists the video filters, each with a string resource id for its display label.
 */
package com.zendetec.desktop

enum class VideoFilter(val label: Int) {
    SHARP(R.string.label_filter_sharp),
    SMOOTH(R.string.label_filter_smooth),
    SHARP_SMOOTH(R.string.label_filter_sharp_smooth),
    LCD(R.string.label_filter_lcd),
    CRT(R.string.label_filter_crt),
}
