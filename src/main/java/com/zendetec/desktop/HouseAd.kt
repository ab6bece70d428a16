/*
 * Holds one weighted banner entry and builds its click link with campaign tracking added.
 */
package com.zendetec.desktop

import java.net.URLEncoder

data class HouseAd(
    val name: String,
    val note: String,
    val url: String,
    val id: String? = null,
    val image: String? = null,
    val weight: Int = 1,
    val sponsored: Boolean = false,
) {
    val trackedUrl: String
        get() {
            // The pro: link, entries without an id, and links already carrying utm_ parameters
            // stay unchanged.
            if (url == "pro:" || id == null || "utm_" in url) return url
            // A link that already has a query gets & instead of a second ?.
            val sep = if ('?' in url) '&' else '?'
            val campaign = URLEncoder.encode(id, Charsets.UTF_8)
            return "$url${sep}utm_source=perfect-hub&utm_medium=banner&utm_campaign=$campaign"
        }
}
