package com.zendetec.desktop

/** Purchase codes as kept by [LicenseManager]: a comma-separated list. */
object PurchaseCodes {
    /** The codes in [raw], split on commas or whitespace, without blanks. */
    fun parse(raw: String): List<String> = raw.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
}
