package com.zendetec.desktop

/** The save types; AUTO has no core value. */
enum class SaveType(val label: Int, val coreValue: String?) {
    AUTO(191, null),
    SRAM(192, "SRAM"),
    FLASH512(193, "FLASH512"),
    FLASH1M(194, "FLASH1M"),
    EEPROM(195, "EEPROM"),
    EEPROM512(196, "EEPROM512"),
    NONE(197, "NONE"),
}
