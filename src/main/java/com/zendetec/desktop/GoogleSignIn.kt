/*
 * Runs an OAuth authorization-code sign-in with PKCE through the system browser and a loopback
 * HTTP listener, then keeps a short-lived access token in memory and a refresh token in the
 * settings store. authorize creates the verifier, challenge and state, and starts a daemon thread
 * that answers browser redirects and completes a future with the code. It then opens the consent
 * URL, waits on that future and exchanges the code through postForm. getAccessToken later returns
 * the cached token, or uses the stored refresh token to get a new one. The cache fields are
 * guarded by the instance monitor, while pendingCode lets cancelPending reach a running authorize
 * from another thread.
 */
package com.zendetec.desktop

import com.zendetec.drive.GoogleEndpoints
import com.zendetec.drive2.SettingsStore
import org.json.JSONObject
import java.awt.Desktop
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The browser opener, the result page and the clock are constructor parameters, so they can be
 * replaced without opening real sockets or a browser.
 */
class GoogleSignIn(
    private val tokenStore: SettingsStore,
    val clientConfig: GoogleClientConfig = GoogleClientConfig.fromDefaults(),
    private val urlOpener: (URI) -> Unit = Companion::browse,
    private val pageRenderer: (success: Boolean) -> String = { success ->
        if (success) "OK" else "Error"
    },
    private val authEndpoint: String = GoogleEndpoints.rebase("https://accounts.google.com/o/oauth2/v2/auth"),
    private val tokenEndpoint: String = GoogleEndpoints.rebase("https://oauth2.googleapis.com/token"),
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // Works together with tokenExpiresAt, an absolute time in clock() milliseconds; a value of 0
    // with a null token means nothing is cached.
    private var cachedAccessToken: String? = null
    private var tokenExpiresAt: Long = 0L
    private val random = SecureRandom()

    // Volatile because authorize writes it on one thread while cancelPending reads it on another
    // without taking the lock.
    @Volatile
    private var pendingCode: CompletableFuture<String>? = null

    // Example: expires_in 3600 received at clock 1,000,000 sets the expiry to 4,600,000, so the
    // cached token is returned until clock reaches 4,540,000. It returns null when no refresh
    // token is stored, and the refresh path never rewrites the stored refresh token.
    @Synchronized
    fun getAccessToken(): String? {
        // Reuse the cached token unless it expires within the next minute.
        cachedAccessToken?.let { token ->
            if (clock() < tokenExpiresAt - 60_000L) return token
        }
        val refreshToken = tokenStore.getString("refresh_token") ?: return null
        return try {
            cacheAccessToken(
                postForm(
                    "refresh_token" to refreshToken,
                    "client_id" to clientConfig.clientId,
                    "client_secret" to clientConfig.clientSecret,
                    "grant_type" to "refresh_token",
                ),
            )
        } catch (error: GoogleSignInException) {
            // These two errors mean the stored refresh token is no longer accepted, so it is
            // removed and later calls return null without a network call. Any other error, such as
            // http_503, propagates and keeps the token.
            if (error.reason == "invalid_grant" || error.reason == "unauthorized_client") {
                signOut()
                null
            } else {
                throw error
            }
        }
    }

    // Forces the next getAccessToken to refresh while the user stays signed in.
    @Synchronized
    fun clearCachedToken() {
        cachedAccessToken = null
        tokenExpiresAt = 0L
    }

    @Synchronized
    fun signOut() {
        cachedAccessToken = null
        tokenExpiresAt = 0L
        tokenStore.edit {
            it.remove("refresh_token")
        }
    }

    // Makes the blocked get in authorize throw CancellationException, which surfaces as
    // "cancelled"; it does nothing when no sign-in is pending.
    fun cancelPending() {
        pendingCode?.cancel(false)
    }

    // Blocks the caller for up to timeoutMs. The method is not synchronized as a whole, so
    // getAccessToken is not blocked during the browser wait; only the final store and cache step
    // takes the lock.
    fun authorize(timeoutMs: Long = 300_000L): String {
        val clientId = clientConfig.clientId ?: throw GoogleSignInException("not_configured")
        // PKCE verifier and its S256 challenge.
        val verifier = randomToken(64)
        val challenge = encodeBase64Url(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)),
        )
        val state = randomToken(24)
        val codeFuture = CompletableFuture<String>()
        pendingCode = codeFuture
        // Loopback server that receives the authorization redirect.
        val server = ServerSocket(
            0,
            50,
            InetAddress.getByAddress(byteArrayOf(127.toByte(), 0, 0, 1)),
        )
        try {
            // The thread is a daemon so it cannot keep the JVM alive. It ends once the future is
            // done or when closing the server in finally makes accept throw.
            Thread({ handleRedirects(server, state, codeFuture) }, "google-sign-in").apply {
                isDaemon = true
            }.start()
            // The same redirectUri must be sent again in the code exchange below.
            val redirectUri = "http://127.0.0.1:${server.localPort}"
            // access_type offline together with prompt consent asks the server to return a refresh
            // token alongside the code exchange.
            val authUrl = authEndpoint +
                "?" + buildQuery(
                    "client_id" to clientId,
                    "redirect_uri" to redirectUri,
                    "response_type" to "code",
                    "scope" to "https://www.googleapis.com/auth/drive.appdata",
                    "code_challenge" to challenge,
                    "code_challenge_method" to "S256",
                    "state" to state,
                    "access_type" to "offline",
                    "prompt" to "consent",
                )
            urlOpener(URI(authUrl))
            val code = try {
                codeFuture.get(timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                throw GoogleSignInException("timeout")
            } catch (_: CancellationException) {
                throw GoogleSignInException("cancelled")
            } catch (error: ExecutionException) {
                // Unwraps the GoogleSignInException that handleRedirects stored, so callers see
                // the server's error reason.
                throw error.cause ?: error
            }
            val tokenResponse = postForm(
                "code" to code,
                "client_id" to clientId,
                "client_secret" to clientConfig.clientSecret,
                "redirect_uri" to redirectUri,
                "grant_type" to "authorization_code",
                "code_verifier" to verifier,
            )
            // optString yields "" when the field is absent; takeIf turns that into null so an
            // already stored refresh token is kept.
            val refreshToken = tokenResponse.optString("refresh_token").takeIf { !it.isNullOrEmpty() }
            // Locked so that the store write and the cache update cannot interleave with
            // getAccessToken or signOut.
            return synchronized(this) {
                if (refreshToken != null) {
                    tokenStore.edit { it.putString("refresh_token", refreshToken) }
                }
                cacheAccessToken(tokenResponse)
            }
        } finally {
            // Runs on every exit path; closing the server also stops the redirect thread.
            pendingCode = null
            server.close()
        }
    }

    private fun handleRedirects(
        server: ServerSocket,
        expectedState: String,
        future: CompletableFuture<String>,
    ) {
        // Each connection gets a page. Only a request carrying the expected state completes the
        // future, so stray requests such as a favicon fetch leave the loop waiting.
        while (!future.isDone && !server.isClosed) {
            val socket = try {
                server.accept()
            } catch (_: IOException) {
                return
            }
            socket.use {
                // Swallows errors for a single connection, such as a read timeout, so the listener
                // keeps running.
                runCatching {
                    // A client that connects but sends nothing stalls the loop for at most 10
                    // seconds.
                    it.soTimeout = 10_000
                    // ISO_8859_1 maps every byte to a character, so request bytes always decode.
                    val reader = BufferedReader(
                        InputStreamReader(it.getInputStream(), Charsets.ISO_8859_1),
                        8192,
                    )
                    val requestLine = reader.readLine() ?: return@runCatching
                    // Skip the request headers.
                    while (!reader.readLine().isNullOrEmpty()) Unit
                    // "GET /?state=abc&code=xyz HTTP/1.1" gives the path "/?state=abc&code=xyz"
                    // and the query "state=abc&code=xyz"; a path without '?' yields an empty map.
                    val path = requestLine.split(" ").getOrNull(1).orEmpty()
                    val params = parseQuery(path.substringAfter('?', "").substringBefore('#'))
                    val success = params["state"] == expectedState && params["code"] != null
                    val body = pageRenderer(success).toByteArray(Charsets.UTF_8)
                    it.getOutputStream().apply {
                        write(
                            (
                                "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                                    "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n"
                                ).toByteArray(Charsets.US_ASCII),
                        )
                        write(body)
                        flush()
                    }
                    if (params["state"] == expectedState) {
                        // A matching state without a code, for example error=access_denied, fails
                        // the future with that error, or with "no_code" when the error parameter
                        // is absent.
                        if (success) {
                            future.complete(params.getValue("code"))
                        } else {
                            future.completeExceptionally(GoogleSignInException(params["error"] ?: "no_code"))
                        }
                    }
                }
            }
        }
    }

    // Callers hold the monitor, because getAccessToken is synchronized and authorize calls this
    // inside its lock. A missing expires_in counts as 3600 seconds.
    private fun cacheAccessToken(tokenResponse: JSONObject): String {
        val accessToken = tokenResponse.optString("access_token")
        if (accessToken.isNullOrEmpty()) throw GoogleSignInException("no_token")
        cachedAccessToken = accessToken
        tokenExpiresAt = clock() + tokenResponse.optLong("expires_in", 3600L) * 1000L
        return accessToken
    }

    // A non-2xx status throws the response's "error" field, or "http_<status>" when the body has
    // none or is not JSON. A 2xx response that is not JSON becomes an empty object, which
    // cacheAccessToken rejects as no_token.
    private fun postForm(vararg params: Pair<String, String?>): JSONObject {
        val body = buildQuery(*params).toByteArray(Charsets.UTF_8)
        val connection = URI(tokenEndpoint).toURL().openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setFixedLengthStreamingMode(body.size)
            }
            connection.outputStream.use { it.write(body) }
            val statusCode = connection.responseCode
            // errorStream can be null, which ends up as an empty body.
            val responseBody = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            val json = runCatching { JSONObject(responseBody) }.getOrElse { JSONObject() }
            if (statusCode !in 200..299) {
                val error = json.optString("error")
                throw GoogleSignInException(error.ifEmpty { "http_$statusCode" })
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    // length counts random bytes, not output characters; the output is about 4/3 as long.
    private fun randomToken(length: Int): String {
        val bytes = ByteArray(length)
        random.nextBytes(bytes)
        return encodeBase64Url(bytes)
    }

    companion object {
        fun encodeBase64Url(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        // Pairs with a null value are left out.
        fun buildQuery(vararg params: Pair<String, String?>): String =
            params.filter { it.second != null }
                .joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }

        /**
         * Null gives an empty map, and entries without '=' are dropped. limit 2 keeps any later
         * '=' in the value, and for duplicate keys the last one wins. Example: "a=1&b&c=x=y" gives
         * {a=1, c=x=y}.
         */
        fun parseQuery(query: String?): Map<String, String> =
            (query ?: "").split('&').filter { '=' in it }.associate { entry ->
                val pair = entry.split('=', limit = 2)
                URLDecoder.decode(pair[0], Charsets.UTF_8.name()) to
                    URLDecoder.decode(pair[1], Charsets.UTF_8.name())
            }

        private fun browse(uri: URI) {
            when {
                // Falls back to xdg-open when AWT cannot browse, for example in a headless JVM.
                Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) -> {
                    Desktop.getDesktop().browse(uri)
                }
                else -> ProcessBuilder("xdg-open", uri.toString()).start()
            }
        }
    }
}
