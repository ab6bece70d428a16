package com.zendetec.drive

/** One backup archive on Drive, as [ZipArchive] reads it from the file's metadata. */
data class ArchiveInfo(
    val id: String,
    val version: Long,
    val modifiedTime: Long,
    val byteSize: Long,
    val writerDeviceId: String?,
    val writerDeviceName: String?,
)
