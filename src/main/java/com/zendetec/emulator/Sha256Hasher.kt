package com.zendetec.emulator

import java.security.MessageDigest

object Sha256Hasher {

    /** SHA-256 de [text] em UTF-8, em hexadecimal dos primeiros 16 bytes. */
    fun sha256Hex(text: String): String {
        // Same text always gives the same digest, so the result can serve as a stable key.
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Keeps 16 of the 32 bytes, always yielding 32 lowercase hex characters.
        return digest.take(16).joinToString("") { "%02x".format(it) }
    }
}
