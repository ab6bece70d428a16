package com.zendetec.desktop

/**
 * Vitesse de jeu que l'usager peut retenir. Chaque valeur connaît l'identifiant de son libellé
 * et son multiplicateur.
 */
enum class SpeedMode(val label: Int, val multiplier: Int) {
    X2(173, 2),
    X3(174, 3),
    X4(175, 4),
    X8(176, 8),
    /**
     * A multiplier of 0 means the loop waits for nothing between frames and runs as fast as it
     * can.
     */
    MAX(177, 0),
}
