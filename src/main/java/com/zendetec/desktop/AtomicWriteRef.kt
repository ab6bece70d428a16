package com.zendetec.desktop

import com.zendetec.emulator.SaveStore

/** Référence à l'écriture atomique d'un fichier par [SaveStore]. */
internal val AtomicWriteRef = SaveStore.Companion::writeAtomically
