package com.zendetec.drive

/** Metadados leves de um item já existente no Google Drive. */
data class DriveItem(val id: String, val name: String, val size: Long)
