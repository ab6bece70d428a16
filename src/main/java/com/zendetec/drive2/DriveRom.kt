/*
 * One ROM file listed in the Drive backup, with its size.
 */
package com.zendetec.drive2

data class DriveRom(val id: String, val name: String, val size: Long)
