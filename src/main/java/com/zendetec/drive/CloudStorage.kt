package com.zendetec.drive

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Backup storage provider.
 */
interface CloudStorage {
    fun getAccountEmail(): String?
    fun getLatestBackup(): ArchiveInfo?
    /** Uploads [file] as the current backup and stamps the writing device. */
    fun saveBackup(
        file: File,
        existingFileId: String?,
        deviceId: String,
        deviceName: String
    ): ArchiveInfo
    /** All items of the configured item and legacy kinds. */
    fun listItems(): List<DriveItem>
    /**
     * contentLength is the exact number of bytes read from stream for the request body, and defaults to
     * size.
     */
    fun uploadItem(name: String, size: Long, stream: InputStream, contentLength: Long = size)
    fun deleteFile(id: String)
    @Throws(FileNotFoundException::class)
    fun downloadFile(id: String, target: File)
}
