/*
 * Lists the settings sections, each carrying two integer ids for title and subtitle, and visible
 * filters which entries are offered.
 */
package com.zendetec.desktop.ui

import com.zendetec.desktop.EditionConfig

enum class SettingsCategory(val title: Int, val subtitle: Int) {
    DRIVE(29, 30),
    GENERAL(31, 32),
    PERSONALIZATION(33, 34),
    VIDEO(35, 36),
    CONTROLS(37, 38),
    AUDIO(39, 40),
    SAVES(41, 42),
    ADVANCED(43, 44),
    ABOUT(45, 46);

    /**
     * visible is recomputed on every read, so a change in console availability shows up without
     * any caching.
     */
    companion object {
        // DRIVE só aparece quando ao menos um console está disponível.
        val visible: List<SettingsCategory>
            get() = entries.filter { it != DRIVE || EditionConfig.consoles.any { m -> m.isAvailable() } }
    }
}
