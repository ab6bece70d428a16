/*
 * Loads the edition settings once from the classpath resource edition.properties, with a default
 * for each key that is missing or blank.
 */
package com.zendetec.desktop

import java.util.Properties

object EditionConfig {
    private val properties = Properties()

    val editionId: String
    val editionName: String
    val consoles: List<ConsoleType>
    val icon: String
    val isStoreUnlocked: Boolean
    val channel: String

    init {
        javaClass.getResourceAsStream("/edition.properties")?.use(properties::load)

        editionId = property("id") ?: "hub"
        editionName = property("name") ?: "Perfect Hub"
        // Unknown ids are dropped and duplicates removed, so "gba, nes,gba,x" gives GBA and NES;
        // an empty result means all consoles.
        consoles = property("consoles")
            ?.split(',')
            ?.mapNotNull { ConsoleType.findById(it.trim()) }
            ?.distinct()
            ?.takeIf(List<ConsoleType>::isNotEmpty)
            ?: ConsoleType.entries
        icon = property("icon") ?: "/icons/perfect-hub.png"
        // Only the exact trimmed text "true" turns this on.
        isStoreUnlocked = property("storeUnlocked") == "true"
        channel = property("channel") ?: "direct"
    }

    val isHub: Boolean get() = editionId == "hub"
    val hasSingleConsole: Boolean get() = consoles.size == 1

    private fun property(key: String): String? =
        properties.getProperty(key)?.trim()?.takeIf(String::isNotEmpty)
}
