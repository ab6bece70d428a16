package com.zendetec.desktop

/**
 * Main sections: the cartridge library, the settings screen and the
 * key-mapping view.
 */
enum class MainTab { LIBRARY, SETTINGS, KEY_MAPPING }
