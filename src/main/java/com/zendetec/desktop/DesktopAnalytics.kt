/*
 * Collects app events and errors and posts them as JSON to the GA4 Measurement Protocol endpoint.
 * `initialize` loads credentials and the client id, decides `enabled`, and fills user properties
 * and device info. `logEvent` records session data and queues an event under `lock`, then
 * schedules `sendPendingEvents` on a single background thread. That drain posts the queue in
 * batches. `flush` lets a caller wait for pending sends. Calls to `logEvent` before `initialize`
 * are dropped, because `enabled` starts false.
 */
package com.zendetec.desktop

import java.awt.GraphicsEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lightweight GA4 (Measurement Protocol) analytics client for the Desktop app.
 *
 * Credentials:
 *   - `measurement_id` and `api_secret` are loaded at runtime from
 *     `analytics.properties` on the classpath. Without that file (or with
 *     blank values) `DesktopAnalytics.initialize(...)` leaves the client
 *     disabled and `logEvent(...)` becomes a no-op.
 *
 * Enable/disable behavior:
 *   - Source of truth is `System.getProperty("perfect.analytics")` with env-
 *     var fallback `PERFECT_ANALYTICS`
 *   - Values: "on" (default), "debug" (route through GA4 debug endpoint),
 *     "off" / "false" / "0" (disable)
 *
 * Anonymous client ID:
 *   - First call to `initialize(...)` generates a UUID and persists it in the
 *     given stats-id file; deleting that file resets it.
 */
object DesktopAnalytics {

    /**
     * This is a getter, so `perfect.analytics.url` is read again on every post, unlike `mode`,
     * which is fixed at class load. The debug endpoint ignores this override.
     */
    private val ENDPOINT_PROD get() = System.getProperty("perfect.analytics.url") ?:
        "https://www.google-analytics.com/mp/collect"
    private const val ENDPOINT_DEBUG =
        "https://www.google-analytics.com/debug/mp/collect"

    /**
     * These limits are applied with `take`, which cuts text silently and never rejects it.
     */
    private const val MAX_EVENT_NAME_LENGTH = 40
    private const val MAX_PARAM_VALUE_LENGTH = 100
    private const val MAX_USER_PROPERTY_VALUE_LENGTH = 36
    private const val BATCH_LIMIT = 25
    /**
     * This is thirty minutes, or 1,800,000 ms. It is both the idle gap that starts a new session
     * and the cap on `engagement_time_msec`.
     */
    private const val SESSION_TIMEOUT_MS = 30 * 60 * 1000L

    // Resolve enabled/disabled once at class load. System property takes
    // precedence; env var is the fallback.
    private val mode: String = run {
        // Any value other than off, false or 0 counts as on, even an unknown one such as "yes".
        // The check ignores case, so "DEBUG" selects debug mode.
        val sysProp = System.getProperty("perfect.analytics")
        val envVar = System.getenv("PERFECT_ANALYTICS")
        (sysProp ?: envVar ?: "on").lowercase()
    }
    private val debug: Boolean = (mode == "debug")

    /**
     * This flag is volatile because `logEvent` and `flush` read it on caller threads without
     * taking `lock`.
     */
    @Volatile private var enabled: Boolean = false
    private var measurementId: String? = null
    private var apiSecret: String? = null

    /**
     * The client id stays empty until `initialize` runs. The sender thread reads it when it builds
     * each payload.
     */
    private var clientId = ""
    private val userProperties = JSONObject()
    private var deviceInfo: JSONObject? = null

    /**
     * With one thread, posts go out one after another. Because it is a daemon thread, it does not
     * keep the JVM alive, so queued events can be lost at exit unless `flush` is called.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "perfect-analytics").apply { isDaemon = true }
    }
    /**
     * The queue, `userProperties`, `sessionId` and `lastEventTime` are all guarded by `lock`.
     */
    private val eventQueue = mutableListOf<JSONObject>()
    private val lock = Any()

    private var sessionId = 0L
    private var lastEventTime = 0L

    /**
     * Wire credentials from `analytics.properties` (loaded off the classpath)
     * and resolve the persistent client id from the given stats-id file.
     *
     * Returns `true` when no prior client id was persisted.
     */
    fun initialize(
        statsIdFile: File,
        appVersion: String,
        language: String,
    ): Boolean {
        // Credentials from the classpath properties file
        val creds = Properties()
        // If the resource is missing, the stream is null and both credentials stay null. That
        // leaves the client disabled.
        javaClass.getResourceAsStream("/analytics.properties")?.use { creds.load(it) }
        measurementId = creds.readProperty("measurementId")
        apiSecret = creds.readProperty("apiSecret")

        // Persisted anonymous client id + "is first launch" flag
        val props = Properties()
        // A file that fails to load is ignored. `props` then stays empty, so a new id is generated
        // and written over the file.
        if (statsIdFile.isFile) {
            runCatching { statsIdFile.inputStream().use { props.load(it) } }
        }
        val isFirstLaunch = props.getProperty("client_id") == null
        val stored = props.getProperty("client_id") ?: UUID.randomUUID().toString().also {
            props.setProperty("client_id", it)
            props.setProperty("first_run", System.currentTimeMillis().toString())
            // Write failures are swallowed. The new id then lives only for this run, and the next
            // launch again reports a first launch.
            runCatching {
                statsIdFile.parentFile?.mkdirs()
                statsIdFile.outputStream().use { out -> props.store(out, "Perfect Hub statistics id") }
            }
        }
        clientId = stored

        // User properties and device info are set only when the client is enabled. The client id
        // is still persisted when analytics is off.
        enabled = mode != "off" && mode != "false" && mode != "0"
                && measurementId != null && apiSecret != null
        if (!enabled) return isFirstLaunch

        setUserProperty("app_version", appVersion)
        setUserProperty("os", detectOs())
        setUserProperty("os_version", System.getProperty("os.version").orEmpty())
        setUserProperty("platform", "desktop")
        setUserProperty("language", language)

        deviceInfo = buildDeviceInfo(language)
        return isFirstLaunch
    }

    fun setUserProperty(name: String, value: String?) {
        synchronized(lock) {
            if (value == null) {
                userProperties.remove(name)
            } else {
                // Each property is stored as `{"value": ...}`, cut to 36 characters. A null value
                // removes the property.
                userProperties.put(name, JSONObject().put("value", value.take(MAX_USER_PROPERTY_VALUE_LENGTH)))
            }
        }
    }

    fun logEvent(name: String, vararg params: Pair<String, Any?>) {
        if (!enabled) return
        val now = System.currentTimeMillis()
        val eventParams = JSONObject()
        synchronized(lock) {
            // A new session starts when there is none yet or the idle gap exceeds the timeout. Its
            // id is the current time in seconds, for example 1,700,000,000,123 ms gives
            // 1700000000.
            if (sessionId == 0L || (now - lastEventTime) > SESSION_TIMEOUT_MS) {
                sessionId = now / 1000
            }
            // The first event reports 1 ms. After that the gap is clamped to the range 1 to
            // 1,800,000 ms: events 5 s apart give 5000, and events 2 h apart give 1,800,000.
            val engagementMs = if (lastEventTime == 0L) 1L
                               else (now - lastEventTime).coerceIn(1L, SESSION_TIMEOUT_MS)
            lastEventTime = now
            eventParams.put("session_id", sessionId.toString())
            eventParams.put("engagement_time_msec", engagementMs)
            // Null values are skipped, numbers stay numeric, and booleans become "true" or
            // "false". Anything else is turned into a string and cut to 100 characters. These
            // entries are put last, so a caller key can replace `session_id`.
            params.forEach { (key, value) ->
                when (value) {
                    null -> {}
                    is Int, is Long, is Double -> eventParams.put(key, value)
                    is Float -> eventParams.put(key, value)
                    is Boolean -> eventParams.put(key, value.toString())
                    else -> eventParams.put(key, value.toString().take(MAX_PARAM_VALUE_LENGTH))
                }
            }
            eventQueue.add(
                JSONObject()
                    .put("name", name.take(MAX_EVENT_NAME_LENGTH))
                    .put("params", eventParams)
            )
        }
        // Every event schedules a drain. A drain that finds the queue already empty returns at
        // once.
        executor.execute(::sendPendingEvents)
    }

    fun logError(error: Throwable, fatal: Boolean) {
        // The last throwable in the cause chain is taken as the root cause.
        val root = generateSequence(error) { it.cause }.last()
        // The first frame from a `com.zendetec` class is preferred, otherwise the top frame,
        // giving an origin such as "Foo.bar:42". With no frames the origin is null and `logEvent`
        // drops it.
        val where = root.stackTrace.firstOrNull { it.className.startsWith("com.zendetec") }
            ?: root.stackTrace.firstOrNull()
        val origin = where?.let { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        logEvent(
            "app_error",
            "error_type" to root.javaClass.simpleName,
            "error_where" to origin,
            "fatal" to fatal,
        )
    }

    fun flush(timeoutMs: Long = 3000) {
        if (!enabled) return
        // The executor has one thread, so this task runs after every earlier drain. A timeout or
        // failure is swallowed, and the task keeps running.
        runCatching { executor.submit(::sendPendingEvents).get(timeoutMs, TimeUnit.MILLISECONDS) }
    }

    // Internals ------------------------------------------------------------

    private fun sendPendingEvents() {
        // The loop repeats until the queue is empty. Each batch is removed before it is posted, so
        // a failed post is lost and never retried.
        while (true) {
            val batch: List<JSONObject>
            val propsSnapshot: JSONObject
            synchronized(lock) {
                if (eventQueue.isEmpty()) return
                batch = eventQueue.take(BATCH_LIMIT)
                repeat(batch.size) { eventQueue.removeAt(0) }
                // The user properties are copied through a string round trip, so `setUserProperty`
                // calls made during the post do not change this payload.
                propsSnapshot = JSONObject(userProperties.toString())
            }
            val payload = JSONObject()
                .put("client_id", clientId)
                .put("user_properties", propsSnapshot)
            deviceInfo?.let { payload.put("device", it) }
            payload.put("events", JSONArray(batch))
            val body = payload.toString().toByteArray(Charsets.UTF_8)
            // Send errors are printed only in debug mode.
            runCatching { post(body) }.onFailure { e ->
                if (debug) System.err.println("[Analytics] $e")
            }
        }
    }

    private fun post(body: ByteArray) {
        val base = if (debug) ENDPOINT_DEBUG else ENDPOINT_PROD
        // The credentials travel URL-encoded in the query string. Both are non-null here because
        // this runs only when `enabled` is true.
        val url = URI(
            "$base?measurement_id=${URLEncoder.encode(measurementId, "UTF-8")}" +
                "&api_secret=${URLEncoder.encode(apiSecret, "UTF-8")}"
        ).toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // Each stage is limited to 10 s, so one hung request delays later drains by at most
            // about that long per stage.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // The body length is known in advance, so the request is streamed with a fixed
            // Content-Length.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // The response or error body is read so the exchange completes. `errorStream` may be
            // null, which is why `stream` is handled as nullable.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (debug) System.err.println("[Analytics] $code ${response ?: ""}")
        } finally {
            connection.disconnect()
        }
    }

    private fun buildDeviceInfo(language: String): JSONObject {
        val os = detectOs()
        // On Windows the version comes from the os.name suffix, for example "Windows 11" gives
        // "11". If that suffix is empty, os.version is used instead. The result is cut to 20
        // characters.
        val osApiVersion = if (os == "Windows") {
            System.getProperty("os.name")?.removePrefix("Windows")?.trim()
                ?.ifEmpty { System.getProperty("os.version").orEmpty() }
                ?: System.getProperty("os.version").orEmpty()
        } else System.getProperty("os.version").orEmpty()
        // `GraphicsEnvironment.getLocalGraphicsEnvironment()` only succeeds when
        // a display is attached; on headless JVMs we silently drop the
        // optional screen_resolution key.
        val screenResolution = runCatching {
            val screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
            val mode = screenDevice.displayMode
            "${mode.width}x${mode.height}"
        }.getOrNull()
        val info = JSONObject()
            .put("category", "desktop")
            .put("language", language)
            .put("operating_system", os)
            .put("operating_system_version", osApiVersion.take(20))
        if (screenResolution != null) info.put("screen_resolution", screenResolution)
        return info
    }

    /**
     * Detect Windows / macOS / ChromeOS / Linux. ChromeOS Crostini reports
     * `os.name = "Linux"`; we refine by checking the
     * `/opt/google/cros-containers` marker.
     */
    private fun detectOs(): String {
        val name = System.getProperty("os.name").orEmpty().lowercase()
        return when {
            name.contains("win") -> "Windows"
            name.contains("mac") -> "macOS"
            // The ChromeOS marker is checked before the "linux" match because ChromeOS also
            // reports Linux. An unrecognised OS name is returned as it is.
            File("/opt/google/cros-containers").exists() -> "ChromeOS"
            name.contains("linux") -> "Linux"
            else -> System.getProperty("os.name").orEmpty()
        }
    }

    /**
     * Values are trimmed, and an empty result becomes null. A blank credential therefore disables
     * analytics.
     */
    private fun Properties.readProperty(key: String): String? =
        getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }
}
