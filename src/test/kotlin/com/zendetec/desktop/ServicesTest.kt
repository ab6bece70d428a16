/*
 * Drives the app's licence, store, ad, update and analytics code against a local services process
 * that startStandIn launches once before all tests and stopStandIn ends after them. The licence
 * and store tests call the classes directly with the server from LicenseConfig.load. The update
 * and analytics tests instead load the program anew through fresh, because those objects read
 * system properties as they initialise. Files go to a temp folder made for each test instance.
 */
package com.zendetec.desktop

import com.zendetec.desktop.resources.LocalizedStrings
import java.io.File
import java.net.URI
import java.net.URLClassLoader
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** Licence, store, ads, update and analytics against stubs/services/ServicesStandIn.java on 127.0.0.1. */
class ServicesTest {
    private val tmp: File = Files.createTempDirectory("services").toFile()

    @Test
    fun pairingIsRefusedAndNothingIsLicensed() {
        val config = LicenseConfig.load()
        assertTrue(config.isComplete)
        val manager = LicenseManager(File(tmp, "license.properties"), config)
        // The client is tied to the manager's pcId, so a pairing would apply to the same PC whose
        // licence file the manager reads.
        val client = LicenseClient(config.server!!, manager.pcId)
        val code = assertNotNull(client.requestPairingCode(listOf("gba")))
        // The local server hands out a code but the test expects it never to be confirmed: the
        // status reads Expired and no product ends up licensed.
        assertEquals(LicenseClient.LicenseStatus.Expired, client.checkPairingStatus(code))
        assertTrue(manager.licensedProducts().isEmpty())
    }

    @Test
    fun aTokenSignedWithAnotherKeyIsRefused() {
        val manager = LicenseManager(File(tmp, "license.properties"), LicenseConfig.load())
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // The token is payload and signature joined by a dot, both base64url without padding; the
        // payload names GBA and this PC's pcId, so only the signature is wrong.
        val payload = b64.encodeToString("""{"product":"gba","pcId":"${manager.pcId}"}""".toByteArray())
        val signer = Signature.getInstance("Ed25519")
        // A key pair generated here signs the token, so it does not match the key the manager
        // verifies with; activateProduct must return null and GBA stays unlicensed.
        signer.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private)
        signer.update(payload.toByteArray())
        assertNull(manager.activateProduct(payload + "." + b64.encodeToString(signer.sign())))
        assertFalse(manager.isLicensed(ConsoleType.GBA))
    }

    @Test
    fun storeOrdersStayUnpaid() {
        val store = PcStore(LicenseConfig.load().server!!, "pc-1")
        assertTrue(assertNotNull(store.fetchPrices()).any { ConsoleType.GBA in it.products })
        val checkout = assertNotNull(store.createCheckout("gba", "en"))
        assertEquals(PcStore.PurchaseStatus.Pending, store.checkOrder(checkout.order))
        // A restore code the server has never issued is expected to give NotFound, not an error.
        assertEquals(PcStore.RestoreResult.NotFound, store.restoreLicenses("ABCD-1234-EFGH"))
    }

    @Test
    fun remoteAdsMergeWithTheBuiltInOnesByTheirFilters() {
        // Keeps a data folder that is already set, as TestData sets it, and otherwise uses this
        // test's temp folder.
        System.getProperty("perfect.data") ?: System.setProperty("perfect.data", tmp.path)
        val json = assertNotNull(AdRepository.fetchRemoteJson())
        fun merged(language: String, console: ConsoleType) =
            AdRepository.mergeRemoteAds(LocalizedStrings.forLanguage(language), console, json)
        val en = LocalizedStrings.forLanguage("en")
        // The first four merged ads are exactly the built-in ones; remote ads follow them.
        assertEquals(AdRepository.builtInAds(en, ConsoleType.GBA), merged("en", ConsoleType.GBA).take(4))
        // by console, language, end date, https url and title
        assertEquals(listOf("everyone"), merged("en", ConsoleType.GBA).mapNotNull { it.id })
        // mapNotNull keeps only ads that carry an id, so the NES-only remote ad shows for NES but
        // not for GBA.
        assertEquals(listOf("everyone", "nes-only"), merged("en", ConsoleType.NES).mapNotNull { it.id })
        // Portuguese ads are the ones after the four built-ins, in server order.
        assertEquals(listOf("Anúncio de teste", "Só em português"), merged("pt", ConsoleType.GBA).drop(4).map { it.name })
    }

    @Test
    fun onlyANewerReleaseIsOffered() {
        // 1.0.2 is below and 1.2 above the 1.1.0 passed to the services process at start. The
        // result is checked by its class's simple name because that class comes from the fresh
        // loader and is not the test's own class.
        for ((running, state) in listOf("1.0.2" to "Available", "1.2" to "UpToDate")) {
            fresh(mapOf("jpackage.app-version" to running)) { loader ->
                val updater = loader.loadClass("com.zendetec.desktop.AppUpdater")
                // A Kotlin object exposes its one instance as the static INSTANCE field, hence
                // get(null).
                val result = updater.getMethod("checkForUpdate").invoke(updater.getField("INSTANCE").get(null))
                assertEquals(state, result.javaClass.simpleName)
            }
        }
    }

    @Test
    fun analyticsReachesTheSinkOnlyWhenEnabled() {
        for (mode in listOf("on", "off")) {
            val stats = File(tmp, "stats-$mode.properties")
            // Classes under stubs/services/analytics come before the program's own on the fresh
            // classpath.
            fresh(mapOf("perfect.analytics" to mode), File("stubs/services/analytics")) { loader ->
                val analytics = loader.loadClass("com.zendetec.desktop.DesktopAnalytics")
                val instance = analytics.getField("INSTANCE").get(null)
                // logEvent's vararg is an array of Pair at the JVM level; the empty array must use
                // the fresh loader's Pair class for the reflective call to match.
                val noParams = java.lang.reflect.Array.newInstance(loader.loadClass("kotlin.Pair"), 0)
                analytics.getMethod("initialize", File::class.java, String::class.java, String::class.java)
                    .invoke(instance, stats, "1.0.0", "en")
                analytics.getMethod("logEvent", String::class.java, noParams.javaClass).invoke(instance, "app_open", noParams)
                analytics.getMethod("flush", Long::class.javaPrimitiveType).invoke(instance, 5000L)
            }
            // initialize wrote the client id to the stats file; only entries with that id count,
            // so events from the other mode or from earlier runs are ignored.
            val clientId = Properties().apply { stats.inputStream().use(::load) }.getProperty("client_id")
            val sent = JSONArray(URI("$STAND_IN/mp/collect").toURL().readText()).filter { (it as JSONObject).optString("client_id") == clientId }
            if (mode == "off") assertTrue(sent.isEmpty()) else {
                // With analytics on, exactly one entry must arrive, and its first event is
                // app_open.
                val event = (sent.single() as JSONObject).getJSONArray("events").getJSONObject(0)
                assertEquals("app_open", event.getString("name"))
            }
        }
    }

    /** Runs [block] with the program's classes loaded afresh (with [extra] on the classpath), so objects read [props] as they start. */
    private fun fresh(props: Map<String, String>, vararg extra: File, block: (ClassLoader) -> Unit) {
        props.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            // Code locations of the program, org.json and the Kotlin standard library. With the
            // platform loader as parent, none of these classes are shared with the test's loader,
            // so every object initialises again.
            val jars = listOf(LicenseConfig::class.java, JSONObject::class.java, Unit::class.java)
                .map { it.protectionDomain.codeSource.location }
            // URLClassLoader searches its URLs in order, so classes in extra are found first; use
            // closes the loader once block returns.
            URLClassLoader((extra.map { it.toURI().toURL() } + jars).toTypedArray(), ClassLoader.getPlatformClassLoader()).use(block)
        } finally {
            // Runs even when block throws, so later tests do not see these properties.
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
            // Runs the Java source file directly with this JVM's java, passing the port and a
            // release version; stderr is merged so one reader sees all output.
            standIn = ProcessBuilder(java, "stubs/services/ServicesStandIn.java", "47443", "1.1.0").redirectErrorStream(true).start()
            val out = standIn.inputStream.bufferedReader()
            // Blocks until the ready line appears; if output ends first the process has exited and
            // every test fails at once.
            while (true) {
                val line = out.readLine() ?: error("stand-in did not start")
                if (line.startsWith("stand-in ready")) break
            }
            // Keeps draining output on a daemon thread so the process never stalls on a full pipe
            // and the thread does not hold the JVM open.
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        }

        @JvmStatic
        @AfterAll
        fun stopStandIn() {
            standIn.destroy()
        }
    }
}
