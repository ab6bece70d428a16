package com.zendetec.desktop

import java.util.Properties

/** The app's Google OAuth client, read from the `google_client.properties` classpath resource
 *  (`clientId`, optional `clientSecret`). Without a client id, Drive sign-in stays off. */
class GoogleClientConfig(val clientId: String?, val clientSecret: String?) {
    fun isEnabled(): Boolean = clientId != null

    companion object {
        fun fromDefaults(): GoogleClientConfig {
            val properties = Properties()
            GoogleClientConfig::class.java.getResourceAsStream("/google_client.properties")?.use { properties.load(it) }
            // Blank values count as absent.
            return GoogleClientConfig(
                properties.getProperty("clientId")?.trim()?.ifEmpty { null },
                properties.getProperty("clientSecret")?.trim()?.ifEmpty { null },
            )
        }
    }
}
