package com.zendetec.desktop.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

// Native file pickers backed by AWT [FileDialog].

/** The frame that owns the file dialogs; null by default. */
val LocalFileDialogOwner: ProvidableCompositionLocal<Frame?> = staticCompositionLocalOf { null }

/** Opens a file picker; returns the selected files. */
fun pickFile(
    frame: Frame?,
    title: String,
    extensions: List<String> = emptyList(),
    multiple: Boolean = false,
): List<File> {
    // Loads only; the caller's frame may be null, giving an unowned dialog.
    val dialog = FileDialog(frame, title, FileDialog.LOAD)
    dialog.isMultipleMode = multiple
    if (extensions.isNotEmpty()) {
        // Preset file name acts as the filter where name filters are ignored, e.g. "*.gb;*.gbc".
        dialog.file = extensions.joinToString(";") { "*.$it" }
        dialog.setFilenameFilter { _, name ->
            extensions.any { name!!.endsWith(".$it", ignoreCase = true) }
        }
    }
    // Blocks until the user closes the dialog.
    dialog.isVisible = true
    // Empty list when cancelled.
    return dialog.files.toList().also { dialog.dispose() }
}

/** Opens a save dialog; returns null if cancelled, else the chosen file with [extension] appended when missing. */
fun saveFile(frame: Frame?, title: String, suggestedName: String, extension: String): File? {
    val dialog = FileDialog(frame, title, FileDialog.SAVE)
    dialog.file = suggestedName
    dialog.isVisible = true
    dialog.dispose()
    // A null file means the dialog was cancelled.
    val name = dialog.file ?: return null
    val chosen = File(dialog.directory, name)
    // Case-insensitive check so "Game.SAV" is kept as is for extension "sav".
    return if (chosen.name.endsWith(".$extension", ignoreCase = true)) chosen
    else File(chosen.path + ".$extension")
}
