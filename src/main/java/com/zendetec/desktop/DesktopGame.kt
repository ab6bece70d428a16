package com.zendetec.desktop

import com.zendetec.emulator.Sha256Hasher
import java.io.File

/** Un jeu de la bibliothèque : son fichier, son nom, sa date d'ajout et celle de son dernier lancement. */
data class DesktopGame(
    val file: File,

    val name: String,

    val addedAt: Long,

    val lastPlayed: Long?,
) {
    /**
     * Identifiant de jeu pour la synchronisation : empreinte de l'URI du fichier.
     */
    val fileUri: String get() = Sha256Hasher.sha256Hex(toUri(file))

    /**
     * The id comes from the absolute path, so moving or renaming the file gives the game a new
     * sync id.
     */
    companion object {
        /** URI `file:` absolue du fichier. */
        fun toUri(file: File): String = file.absoluteFile.toURI().toString()
    }
}
