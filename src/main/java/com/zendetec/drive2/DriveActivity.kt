/*
 * Kinds of Drive work in progress, stored in DriveState.busy.
 */
package com.zendetec.drive2

enum class DriveActivity { CONNECTING, CHECKING, UPLOADING, DOWNLOADING, UPLOADING_ROMS, DOWNLOADING_ROMS, DELETING }
