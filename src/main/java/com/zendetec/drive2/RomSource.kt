package com.zendetec.drive2

import java.io.InputStream

/** A ROM file whose stream is opened on demand. */
class RomSource(val name: String, val size: Long, val openStream: () -> InputStream)
