package com.zendetec.desktop

import com.zendetec.drive2.PropertiesStore
import org.json.JSONObject
import java.io.File
import java.security.Signature
import java.util.Base64
import java.util.UUID

/** Local license state: verifies the server-signed token against this PC's id. */
class LicenseManager(prefs: File, private val licensing: LicenseConfig) {

    private val store = PropertiesStore(prefs)

    /** Stable id of this PC (generate on first launch and store). The activation token is bound to it. */
    val pcId: String = store.getString(KEY_PC_ID) ?: UUID.randomUUID().toString().also { id ->
        store.edit { it.putString(KEY_PC_ID, id) }
    }

    /** Whether [console]'s emulator is enabled. Normally backed by this PC's signed token; a
     *  store build is unlocked for every console its edition ships with. */
    fun isLicensed(console: ConsoleType): Boolean =
        (EditionConfig.isStoreUnlocked && console in EditionConfig.consoles) ||
                (proBuild || verifyToken(findLicense(console.key) ?: "") == console.key)

    /** The consoles of this edition that are licensed on this PC. */
    fun licensedProducts(): Set<ConsoleType> =
        EditionConfig.consoles.filterTo(LinkedHashSet()) { isLicensed(it) }

    /** Saves the server token for its console; returns that console, or null if invalid/foreign. */
    fun activateProduct(token: String): ConsoleType? {
        // The token is stored under the console it names, not one chosen by the caller. An invalid
        // token stores nothing.
        val console = ConsoleType.findById(verifyToken(token)) ?: return null
        store.edit { it.putString(licenseKey(console.key), token) }
        return console
    }

    /** Pending purchase order, or null. */
    var pendingOrder: String?
        get() = store.getString(KEY_PENDING_ORDER)
        set(value) = store.edit {
            // Null removes the entry instead of storing a placeholder string.
            if (value == null) it.remove(KEY_PENDING_ORDER) else it.putString(KEY_PENDING_ORDER, value)
        }

    /** Verifies the pair `payload.signature` with the public key and returns the product,
     *  or null if the signature/PC/format cannot be validated. */
    internal fun verifyToken(token: String): String? = runCatching {
        val key = licensing.publicKey ?: return null
        val parts = token.split('.')
        if (parts.size != 2) return null
        val (payloadB64, signatureB64) = parts
        val sig = Signature.getInstance("Ed25519")
        sig.initVerify(key)
        // The signature covers the base64 payload text as ASCII, not the decoded bytes. The
        // payload must therefore be verified exactly as received.
        sig.update(payloadB64.toByteArray(Charsets.US_ASCII))
        if (!sig.verify(Base64.getUrlDecoder().decode(signatureB64))) return null
        // The payload is decoded and parsed only after the signature has passed.
        val payload = JSONObject(String(Base64.getUrlDecoder().decode(payloadB64), Charsets.UTF_8))
        val product = payload.optString("product")
        // A validly signed token still fails if its product is not a known console key.
        if (ConsoleType.findById(product) == null) return null
        if (payload.optString("pcId") != pcId) return null // token of another PC
        product
    }.getOrNull()

    /** Stored token for the console [key]: its own entry, or (GBA only) the legacy
     *  global "license" entry. */
    private fun findLicense(key: String): String? =
        store.getString(licenseKey(key))
            ?: store.getString(KEY_LICENSE_LEGACY)?.takeIf { key == ConsoleType.GBA.key }

    /**
     * The console key is appended to "license_", giving one entry per console.
     */
    private fun licenseKey(product: String) = "$KEY_LICENSE_BASE$product"

    /** Stored purchase codes. */
    fun getPurchaseCodes(): List<String> =
        store.getString(KEY_PURCHASE_CODES)?.split(',')?.filter { it.isNotBlank() } ?: emptyList()

    /** Adds the purchase codes from [code], without duplicates. */
    fun addPurchaseCode(code: String) {
        // Existing codes stay first and in order. distinct keeps the first occurrence of each
        // code.
        val merged = (getPurchaseCodes() + PurchaseCodes.parse(code)).distinct()
        store.edit { it.putString(KEY_PURCHASE_CODES, merged.joinToString(",")) }
    }

    companion object {
        private const val KEY_LICENSE_BASE = "license_"
        private const val KEY_LICENSE_LEGACY = "license"
        private const val KEY_PENDING_ORDER = "pending_order"
        private const val KEY_PURCHASE_CODES = "purchase_codes"
        private const val KEY_PC_ID = "pc_id"

        /** A `perfect.pro` build unlocks every console, but only when it is not run from a
         *  packaged launcher: `jpackage.app-version` is set by jpackage in packaged launchers
         *  and absent when run from a jar/IDE. */
        private val proBuild: Boolean =
            System.getProperty("perfect.pro") == "true" &&
                    System.getProperty("jpackage.app-version") == null

    }
}
