package com.zendetec.desktop

import com.zendetec.desktop.resources.LocalizedStrings
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Random
import org.json.JSONObject

/**
 * Fetches, parses, filters and picks house ads. The built-in catalogue is the fallback whenever no
 * usable remote catalogue is available.
 */
object AdRepository {

    /** Where the remote desktop ad catalogue lives. */
    private val REMOTE_URL get() = System.getProperty("perfect.ads.url") ?: "https://apps.example/ads/desktop.json"

    /** A parsed remote catalogue plus whether it replaces the built-in one. */
    data class Remote(val ads: List<HouseAd>, val replaceBuiltIn: Boolean)

    /**
     * Getters re-read DataDirectory.dataDir on each use, so a changed data directory is picked up
     * without restarting.
     */
    private val cache get() = File(DataDirectory.dataDir, "ads/desktop.json")
    private val imageCache get() = File(DataDirectory.dataDir, "ads/images")

    /**
     * The built-in catalogue: the pro upgrade, this console's store page, the website and Instagram.
     * Ad copy goes through [texts] (string ids 558-565).
     */
    fun builtInAds(texts: LocalizedStrings, consoleType: ConsoleType): List<HouseAd> = listOf(
        HouseAd(
            name = texts(558, consoleType.appName),
            note = texts(559),
            url = "pro:",
        ),
        HouseAd(
            name = texts(560, consoleType.appName),
            note = texts(561),
            url = "https://play.google.com/store/apps/details?id=${consoleType.packageName}",
        ),
        HouseAd(
            name = texts(562),
            note = texts(563),
            url = "https://apps.example",
        ),
        HouseAd(
            name = texts(564),
            note = texts(565),
            url = "https://www.instagram.com/studio.example",
        ),
    )

    /**
     * The built-ins plus whatever is valid in the remote catalogue [remoteJson], or only the remote ads
     * when the catalogue asks to replace the built-ins. A null, malformed or empty catalogue keeps the
     * built-ins.
     */
    fun mergeRemoteAds(texts: LocalizedStrings, consoleType: ConsoleType, remoteJson: String?): List<HouseAd> {
        val fallback = builtInAds(texts, consoleType)
        remoteJson ?: return fallback
        /**
         * Any parse exception is treated like a missing catalogue, so bad remote data can never
         * remove the built-ins.
         */
        val remote = runCatching { parseRemoteAds(remoteJson, texts.locale.language, consoleType) }.getOrNull()
            ?: return fallback
        /**
         * An empty remote list never replaces, even if replaceBuiltIn is set, so the rotation is
         * never left with nothing to show.
         */
        if (remote.ads.isEmpty()) return fallback
        return if (remote.replaceBuiltIn) remote.ads else fallback + remote.ads
    }

    /** The remote desktop.json, cached on disk for offline use. A 404 deletes the cache and yields null;
     *  any other failure leaves the cache untouched and falls back to it. */
    fun fetchRemoteJson(): String? {
        val fresh = runCatching {
            val conn = URI(REMOTE_URL).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            try {
                when (conn.responseCode) {
                    200 -> conn.inputStream.bufferedReader().use { it.readText() }
                    404 -> {
                        cache.delete()
                        ""
                    } // server says "clear", an unreachable server is a `?: cache` fall-through
                    else -> null
                }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
        if (fresh != null) {
            if (fresh.isNotBlank()) runCatching {
                cache.parentFile.mkdirs()
                cache.writeText(fresh)
            }
            // A 404 reaches here as an empty string, so the cache is neither rewritten nor
            // returned and the caller sees null, which keeps the built-in ads.
            return fresh.takeIf { it.isNotBlank() }
        }
        // Only a non-200, non-404 status or a thrown error reaches here; the last cached catalogue
        // is served, or null when none was ever written.
        return runCatching { cache.takeIf { it.isFile }?.readText() }.getOrNull()
    }

    /**
     * Fetch a house ad's image bytes. Only https URLs are accepted; a cached copy (keyed by the URL's
     * SHA-1) is used first, otherwise the image is downloaded with a 512 KB cap and cached. Null on any
     * failure, which the caller treats as "draw no image".
     */
    fun fetchImage(url: String): ByteArray? = runCatching {
        if (!url.startsWith("https://")) return null
        // Hashing the URL gives a fixed-length, filesystem-safe file name; different query strings
        // map to different files.
        val key = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val file = File(imageCache, key)
        // A cached file is trusted as-is; it is only ever written after a 200 response within the
        // size cap.
        if (file.isFile) return file.readBytes()
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 10_000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val limit = 512 * 1024
            // Reading one byte past the limit tells an image of exactly 512 KB apart from a larger
            // one without buffering the whole body.
            val bytes = conn.inputStream.use { it.readNBytes(limit + 1) }
            // An oversized image is rejected outright rather than truncated, and nothing is cached
            // for it, so it is downloaded and rejected again next time.
            if (bytes.size > limit) return null
            imageCache.mkdirs()
            file.writeBytes(bytes)
            bytes
        } finally {
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Parse a remote catalogue, keeping only ads that match [console] (when given), the [locale]
     * language and the start/end window around [today], and that carry a title and an https or "pro:"
     * url. A document without `ads` yields an empty list that does not replace the built-ins.
     */
    fun parseRemoteAds(
        json: String,
        locale: String,
        console: ConsoleType? = null,
        today: LocalDate = LocalDate.now(),
    ): Remote {
        val doc = JSONObject(json)
        val arr = doc.optJSONArray("ads") ?: return Remote(emptyList(), false)
        val ads = mutableListOf<HouseAd>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            if (console != null && !item.matchesFilter("consoles", console.id)) continue
            if (!item.matchesFilter("languages", locale)) continue
            val start = parseDate(item.optString("start"))
            val end = parseDate(item.optString("end"))
            // Both bounds are inclusive: an ad is shown on its start day and on its end day.
            if (start != null && today.isBefore(start)) continue
            if (end != null && today.isAfter(end)) continue
            val name = item.localized("title", locale) ?: continue // a title is required
            val note = item.localized("text", locale).orEmpty()
            val rawUrl = item.optString("url")
            // The pro: scheme is allowed as an exact match only; any other non-https url drops the
            // whole ad.
            val url = rawUrl.takeIf { it.startsWith("https://") || it == "pro:" } ?: continue
            ads += HouseAd(
                name = name,
                note = note,
                url = url,
                id = item.optString("id").takeIf { it.isNotBlank() },
                // Only an https image is kept.
                image = item.optString("image").takeIf { it.startsWith("https://") },
                // Defaults to 1 and is clamped to 1..10.
                weight = item.optInt("weight", 1).coerceIn(1, 10),
                // Absent means not sponsored.
                sponsored = item.optBoolean("sponsored", false),
            )
        }
        return Remote(ads, doc.optBoolean("replaceBuiltIn", false))
    }

    /**
     * Pick an ad at random, weighted by [HouseAd.weight], avoiding [last] unless it is the only one.
     */
    fun pickWeighted(ads: List<HouseAd>, last: HouseAd?, rng: Random = Random()): HouseAd {
        // Filtering by equality drops every ad equal to last, not just one; when that empties the
        // pool, all ads are back in play.
        val pool = ads.filterNot { it == last }.ifEmpty { ads }
        // Example: weights 1, 3 and 6 give a roll in 0..9; rolls 0 go to the first ad, 1-3 to the
        // second, 4-9 to the third. An empty list throws here, since the bound must be positive.
        var roll = rng.nextInt(pool.sumOf { it.weight })
        for (ad in pool) {
            roll -= ad.weight
            if (roll < 0) return ad
        }
        return pool.last() // unreachable while every weight is positive
    }

    // --- parse helpers ----------------------------------------------------

    private fun JSONObject.matchesFilter(key: String, value: String): Boolean {
        val arr = optJSONArray(key) ?: return true // key absent → no constraint on this axis
        if (arr.length() == 0) return true // empty array → no constraint
        // Matching ignores case, so a filter value of EN matches a locale language of en.
        return (0 until arr.length()).any { arr.optString(it).equals(value, ignoreCase = true) }
    }

    /**
     * Only the first ten characters are parsed, so a full timestamp still yields its date; an
     * unparsable or blank value means no bound.
     */
    private fun parseDate(value: String): LocalDate? =
        runCatching { LocalDate.parse(value.take(10)) }.getOrNull()

    /**
     * `obj[key]` as either a plain String or a `{lang: text}` object, preferring the [locale] language,
     * then English. Null when nothing usable is present.
     */
    private fun JSONObject.localized(key: String, locale: String): String? =
        when (val field = opt(key)) {
            is String -> field.takeIf { it.isNotBlank() }
            is JSONObject -> field.optString(locale).takeIf { it.isNotEmpty() }
                ?: field.optString("en").takeIf { it.isNotEmpty() }
            else -> null
        }
}
