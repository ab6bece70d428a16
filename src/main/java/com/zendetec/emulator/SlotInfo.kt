package com.zendetec.emulator

import java.io.File

/** Metadados leves de um slot: [savedAt] é a hora do estado salvo e
 *  [thumbnail] a miniatura, se existir. */
data class SlotInfo(
    val index: Int,
    val savedAt: Long?,
    val thumbnail: File?,
) {
    /** Slot sem estado salvo; a miniatura não conta. */
    val isEmpty: Boolean get() = savedAt == null
}
