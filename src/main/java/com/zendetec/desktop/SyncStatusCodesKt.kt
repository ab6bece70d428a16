package com.zendetec.desktop

import com.zendetec.drive2.DriveActivity as SyncStatus

/** Identifiant du libellé de l'étape de synchronisation en cours. */
fun statusMessageId(status: SyncStatus): Int = when (status) {
    // The when covers every status, so a new status will not compile until it gets a label id
    // here.
    SyncStatus.CONNECTING -> 585
    SyncStatus.CHECKING -> 211
    SyncStatus.UPLOADING -> 212
    SyncStatus.DOWNLOADING -> 213
    SyncStatus.UPLOADING_ROMS -> 487
    SyncStatus.DOWNLOADING_ROMS -> 488
    SyncStatus.DELETING -> 501
}
