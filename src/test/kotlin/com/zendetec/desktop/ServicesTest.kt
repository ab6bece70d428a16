package com.zendetec.desktop

import java.io.File
import java.net.URI
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** Licence, store, ads, update and analytics against stubs/services/ServicesStandIn.java on 127.0.0.1. */
class ServicesTest {
    private val tmp: File = Files.createTempDirectory("services").toFile()

    @Test
    fun pairingIsRefused() {
        val config = LicenseConfig.load()
        assertTrue(config.isComplete)
        val client = LicenseClient(config.server!!, "pc-1")
        val code = assertNotNull(client.requestPairingCode(listOf("gba")))
        assertEquals(LicenseClient.LicenseStatus.Expired, client.checkPairingStatus(code))
        // a code the server never gave is an error, not a licence
        assertEquals(null, LicenseClient(config.server!!, "pc-2").checkPairingStatus(code))
    }

    @Test
    fun analyticsReachesTheSinkOnlyWhenEnabled() {
        for (mode in listOf("on", "off")) {
            val stats = File(tmp, "stats-$mode.properties")
            fresh(mapOf("perfect.analytics" to mode), File("stubs/services/analytics")) { loader ->
                val analytics = loader.loadClass("com.zendetec.desktop.DesktopAnalytics")
                val instance = analytics.getField("INSTANCE").get(null)
                val noParams = java.lang.reflect.Array.newInstance(loader.loadClass("kotlin.Pair"), 0)
                analytics.getMethod("initialize", File::class.java, String::class.java, String::class.java)
                    .invoke(instance, stats, "1.0.0", "en")
                analytics.getMethod("logEvent", String::class.java, noParams.javaClass).invoke(instance, "app_open", noParams)
                analytics.getMethod("flush", Long::class.javaPrimitiveType).invoke(instance, 5000L)
            }
            val clientId = Properties().apply { stats.inputStream().use(::load) }.getProperty("client_id")
            val sent = JSONArray(URI("$STAND_IN/mp/collect").toURL().readText()).filter { (it as JSONObject).optString("client_id") == clientId }
            if (mode == "off") assertTrue(sent.isEmpty()) else {
                val event = (sent.single() as JSONObject).getJSONArray("events").getJSONObject(0)
                assertEquals("app_open", event.getString("name"))
            }
        }
    }

    /** Runs [block] with the program's classes loaded afresh (with [extra] on the classpath), so objects read [props] as they start. */
    private fun fresh(props: Map<String, String>, vararg extra: File, block: (ClassLoader) -> Unit) {
        props.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            val jars = listOf(LicenseConfig::class.java, JSONObject::class.java, Unit::class.java)
                .map { it.protectionDomain.codeSource.location }
            URLClassLoader((extra.map { it.toURI().toURL() } + jars).toTypedArray(), ClassLoader.getPlatformClassLoader()).use(block)
        } finally {
            props.keys.forEach(System::clearProperty)
        }
    }

    companion object {
        private const val STAND_IN = "https://127.0.0.1:47443"
        private lateinit var standIn: Process

        @JvmStatic
        @BeforeAll
        fun startStandIn() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            standIn = ProcessBuilder(java, "stubs/services/ServicesStandIn.java", "47443", "1.1.0").redirectErrorStream(true).start()
            val out = standIn.inputStream.bufferedReader()
            while (true) {
                val line = out.readLine() ?: error("stand-in did not start")
                if (line.startsWith("stand-in ready")) break
            }
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        }

        @JvmStatic
        @AfterAll
        fun stopStandIn() {
            standIn.destroy()
        }
    }
}
