package com.zendetec.drive

/**
 * Descreve como o projeto atual nomeia, no Google Drive, suas pastas,
 * arquivos e campos de metadados. Os valores default são os do formato
 * com pastas `pb-`, arquivos `rom-` e campos `romName`/`romSize`.
 */
data class DriveConfig(
    val backupName: String,
    val itemKind: String,
    val legacyKind: String? = null,
    val legacyExtension: String = "",
    val itemFilePrefix: String = "rom-",
    val itemFileExtension: String,
    /** Tipo MIME enviado com cada arquivo; default genérico para binários. */
    val itemContentType: String = "application/octet-stream",
    /** Nomes dos campos de metadados com o nome e o tamanho de cada item. */
    val nameKey: String = "romName",
    val sizeKey: String = "romSize",
    val boundaryPrefix: String = "pb-",
)
