/*
 * Talks to a store backend with JSON over HTTP: it lists price offers, opens a checkout, reads an
 * order's payment state and restores licenses from a code. Each network call goes through request,
 * which returns the status and body text. Callers wrap their work in runCatching, so any thrown
 * error becomes null, or Offline for restores. checkOrder takes the order id that createCheckout
 * returns. The Formats companion cleans up codes and renders prices for Offer and restoreLicenses.
 */
package com.zendetec.desktop

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URISyntaxException
import java.util.Currency
import java.util.Locale
import kotlin.math.pow
import org.json.JSONObject

/** Client of the store backend for the desktop app. */
class PcStore(
    private val server: String,
    private val pcId: String,
) {
    /**
     * Amount and currency stay private and are shown only through formatAmount.
     */
    data class Offer(val product: String, private val amount: Long, private val currency: String) {
        /**
         * "all" expands to every ConsoleType entry. Any other id gives a one-element list, or an
         * empty list when findById returns null.
         */
        val products: List<ConsoleType>
            get() = if (product == "all") ConsoleType.entries else listOfNotNull(ConsoleType.findById(product))

        /** Amount formatted as a localized price. */
        fun formatAmount(locale: Locale): String = Formats.formatPrice(amount, currency, locale)
    }

    data class Checkout(val order: String, val url: String)

    sealed interface PurchaseStatus {
        data object Pending : PurchaseStatus
        data object Expired : PurchaseStatus

        data class Paid(val code: String, val licenses: List<String>) : PurchaseStatus
    }

    sealed interface RestoreResult {
        data class Done(val code: String, val licenses: List<String>) : RestoreResult
        data object NotFound : RestoreResult
        data class TooManyPcs(val max: Int) : RestoreResult
        data object Offline : RestoreResult
    }

    /** Null when the request fails. */
    fun fetchPrices(): List<Offer>? {
        return runCatching {
            val (status, body) = request("GET", "$server/pc/prices", null)
            // A 503 gives an empty list rather than null, so an unavailable store reads as having
            // no offers. Any other non-2xx status fails the check and becomes null.
            if (status == 503) return emptyList()
            check(status in 200..299)
            val products = JSONObject(body).optJSONArray("products") ?: return emptyList()
            (0 until products.length()).mapNotNull { i ->
                val offer = products.optJSONObject(i) ?: return@mapNotNull null
                val product = offer.optString("product")
                // Skip products this client doesn't know.
                if (product != "all" && ConsoleType.findById(product) == null) return@mapNotNull null
                // getLong throws when "amount" is missing, which turns the whole fetch into null
                // rather than skipping just this offer.
                Offer(product, offer.getLong("amount"), offer.optString("currency"))
            }
        }.getOrNull()
    }

    /** Null when the request fails or the server answers with an unexpected checkout. */
    fun createCheckout(product: String, language: String): Checkout? {
        return runCatching {
            val body = JSONObject()
                .put("product", product)
                .put("pcId", pcId)
                .put("pcName", LicenseClient.getLocalPcName())
                .put("language", language)
            val (status, raw) = request("POST", "$server/pc/buy", body.toString())
            check(status in 200..299)
            val json = JSONObject(raw)
            Checkout(json.getString("order"), json.getString("url").takeIf { it.startsWith("https://") } ?: error("url"))
        }.getOrNull()
    }

    /** Null when the request fails. */
    fun checkOrder(order: String): PurchaseStatus? {
        return runCatching {
            val (status, raw) = request("GET", "$server/pc/buy/$order?pcId=$pcId", null)
            check(status in 200..299)
            val json = JSONObject(raw)
            val paymentStatus = json.optString("status")
            // optString yields "" when "status" is absent, which lands in the Expired branch. A
            // Paid result falls back to the order id when no "code" is sent.
            when (paymentStatus) {
                "paid" -> PurchaseStatus.Paid(json.optString("code", order), parseLicenses(json))
                "pending" -> PurchaseStatus.Pending
                else -> PurchaseStatus.Expired // any other status
            }
        }.getOrNull()
    }

    fun restoreLicenses(code: String): RestoreResult {
        return runCatching {
            val body = JSONObject()
                .put("code", sanitize(code))
                .put("pcId", pcId)
            val (status, raw) = request("POST", "$server/pc/restore", body.toString())
            // A body that is not JSON becomes an empty object, so the lookups below use their
            // defaults instead of throwing.
            val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
            // Success is tested first. The "too_many_pcs" error is tested before 400/404, so a 400
            // carrying that error gives TooManyPcs, with max defaulting to 3. Other failures, and
            // any exception, give Offline.
            when {
                // Example: input "abcd 1234-efgh5678" falls back to "ABCD-1234-EFGH-5678".
                status in 200..299 -> RestoreResult.Done(json.optString("code", formatCode(code)), parseLicenses(json))
                json.optString("error") == "too_many_pcs" -> RestoreResult.TooManyPcs(json.optInt("max", 3))
                status == 404 || status == 400 -> RestoreResult.NotFound
                else -> RestoreResult.Offline
            }
        }.getOrElse { RestoreResult.Offline }
    }

    /** Non-empty values of the "licenses" object. */
    private fun parseLicenses(json: JSONObject): List<String> {
        val licenses = json.optJSONObject("licenses") ?: return emptyList()
        // Empty values are dropped. The order follows the JSONObject's key iteration.
        return licenses.keys().asSequence().mapNotNull { licenses.optString(it).ifEmpty { null } }.toList()
    }

    /** Returns the status code and the response body (empty when there is none). */
    @Throws(IOException::class, URISyntaxException::class)
    private fun request(method: String, url: String, body: String?): Pair<Int, String> {
        val connection = java.net.URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 20_000
            if (body != null) {
                val payload = body.toByteArray()
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The declared length is the UTF-8 byte count, not the character count, so
                // non-ASCII text is sent whole.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            // errorStream may be null, in which case the body is read as "".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return status to (stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "")
        } finally {
            // Runs after the body has been read, because the return expression is evaluated before
            // finally.
            connection.disconnect()
        }
    }

    /**
     * isValidCode measures the sanitized form, so dashes and spaces in user input do not count
     * toward the 12 characters.
     */
    companion object Formats {
        /** Keeps only the letters and digits, uppercased. */
        fun sanitize(raw: String): String = raw
            .uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }

        /** Displayable form, grouped in blocks of 4 separated by dashes. */
        fun formatCode(raw: String): String = sanitize(raw).chunked(4).joinToString("-")

        /** A code is valid when it has 12 letters or digits. */
        fun isValidCode(raw: String): Boolean = sanitize(raw).length == 12

        /**
         * [amount] is in minor currency units.
         */
        fun formatPrice(amount: Long, currency: String, locale: Locale): String {
            return try {
                // Currency.getInstance throws for an unknown code. The catch below handles it.
                val iso = currency.uppercase()
                val resolved = Currency.getInstance(iso)
                val amountFormat = java.text.NumberFormat.getCurrencyInstance(locale)
                amountFormat.currency = resolved
                // defaultFractionDigits is -1 for pseudo-currencies, hence the clamp to zero.
                // Example: 1999 USD has 2 digits and shows 19.99, while 1999 JPY has 0 digits and
                // shows 1999.
                val digits = resolved.defaultFractionDigits.coerceAtLeast(0)
                amountFormat.minimumFractionDigits = digits
                amountFormat.maximumFractionDigits = digits
                amountFormat.format(amount / 10.0.pow(digits))
            } catch (_: Throwable) {
                // Unknown currency code: show the raw amount and code.
                "$amount ${currency.uppercase()}"
            }
        }
    }
}
