/*
 * Pairs this PC with a license server over HTTP. requestPairingCode posts the product list, PC id
 * and host name and returns the server's pairing code. checkPairingStatus then polls with that
 * code and maps the reply to a LicenseStatus. Both call sendHttpRequest and turn any thrown
 * failure into null.
 */
package com.zendetec.desktop

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class LicenseClient(private val baseUrl: String, private val pcId: String) {
    sealed interface LicenseStatus {
        data object Waiting : LicenseStatus
        data class Approved(val license: String) : LicenseStatus
        data object Expired : LicenseStatus
    }

    /**
     * Returns null if the request fails, the reply isn't JSON, or it has no "code" field.
     */
    fun requestPairingCode(products: Collection<String>): String? = runCatching {
        val body = JSONObject()
            .put("products", JSONArray(products))
            .put("pcId", pcId)
            .put("pcName", getLocalPcName())
        JSONObject(sendHttpRequest("POST", "$baseUrl/pc/pair", body.toString())).getString("code")
    }.getOrNull()

    /**
     * A null result means the check itself failed, which is distinct from Expired.
     */
    fun checkPairingStatus(code: String): LicenseStatus? = runCatching {
        val json = JSONObject(sendHttpRequest("GET", "$baseUrl/pc/pair/$code?pcId=$pcId", null))
        val status = json.optString("status")
        if (status == "approved") {
            LicenseStatus.Approved(json.getString("license"))
        } else if (status == "waiting") {
            LicenseStatus.Waiting
        } else {
            LicenseStatus.Expired
        }
    }.getOrNull()

    // Throws on any non-2xx response; callers turn failures into null.
    private fun sendHttpRequest(method: String, url: String, body: String?): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Fixing the length up front sends the body without buffering it and sets
                // Content-Length to the UTF-8 byte count.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            if (code !in 200..299) error("license server $code")
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        fun buildPcUrl(code: String): String = "https://pcapp.example/pc?c=$code"
        /**
         * The host name is cut to 60 characters, and "PC" is used if the lookup throws.
         */
        fun getLocalPcName(): String = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.take(60) ?: "PC"
    }
}
