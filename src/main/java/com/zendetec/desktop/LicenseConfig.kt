package com.zendetec.desktop

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Properties

/** Licensing configuration, read from the `licensing.properties` classpath resource.
 *  Everything remains fail-safe: nothing configured == no server and no key. */
class LicenseConfig(
    /** Purchase/license server (https, no trailing slash), or null. */
    val server: String?,
    /** Ed25519 public verification key for the token, or null. */
    val publicKey: PublicKey?,
    /** True for a PC-store edition. */
    val isPcStore: Boolean,
) {
    companion object {
        fun load(): LicenseConfig {
            val p = Properties()
            // A missing resource leaves the properties empty, so every field ends up null or
            // false.
            LicenseConfig::class.java.getResourceAsStream("/licensing.properties")
                ?.use { p.load(it) }
            // Accept only https URLs.
            val server = p.getProperty("server")?.trim()?.trimEnd('/')
                ?.takeIf { it.startsWith("https://") }
            // A blank key counts as absent, and a key that fails to parse also becomes null.
            val key = p.getProperty("publicKey")?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { parsePublicKey(it) }
            return LicenseConfig(
                server = server,
                publicKey = key,
                isPcStore = p.getProperty("pcStore")?.trim() == "true",
            )
        }

        /** Ed25519 public key (base64) -> PublicKey, or null if invalid. */
        internal fun parsePublicKey(b64: String): PublicKey? = runCatching {
            // Expects standard base64 of an X.509 SubjectPublicKeyInfo encoding. Any decode or key
            // error yields null.
            KeyFactory.getInstance("Ed25519").generatePublic(
                X509EncodedKeySpec(
                    Base64
                        .getDecoder()
                        .decode(b64)
                )
            )
        }.getOrNull()
    }

    /** True when both the server and the key are set. */
    val isComplete: Boolean
        get() = server != null && publicKey != null
}
