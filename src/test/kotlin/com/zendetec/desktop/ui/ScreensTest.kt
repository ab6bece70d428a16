package com.zendetec.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zendetec.desktop.ConsoleType
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.KeyBinding
import com.zendetec.desktop.KeyBindings
import com.zendetec.desktop.LicenseClient
import com.zendetec.desktop.LicenseConfig
import com.zendetec.desktop.PcStore
import com.zendetec.desktop.resources.LocalizedStrings
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder

/** The screens that exist, over a real controller (data folder in a temp dir, services stand-in on 127.0.0.1). */
// The dialogs run first: after a screen that took focus by a click, a dialog's content did not show in the test scene.
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
@OptIn(ExperimentalTestApi::class, InternalComposeUiApi::class)
class ScreensTest {
    private val strings = LocalizedStrings.forLanguage(null)

    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aTabClickSwitchesTheConsole() = runComposeUiTest {
        val controller = EmulatorController()
        setContent { ConsoleTabs(controller) }
        val other = ConsoleType.entries.first { it != controller.console }
        onNodeWithText(other.label).performClick()
        assertEquals(other, controller.console)
    }

    @Test
    fun theKeyMappingScreenCapturesAKeyAndClearsIt() = runComposeUiTest {
        val controller = EmulatorController()
        setContent { KeyMappingScreen(controller) {} }
        onNodeWithText(strings.getString(KeyBinding.A.label)).performClick()
        onNodeWithText(strings.getString(382)).assertExists()
        controller.handleKeyEvent(KeyEvent(Key.Q, KeyEventType.KeyDown))
        assertEquals(KeyBinding.A, controller.keyBindings[java.awt.event.KeyEvent.VK_Q])
        onNodeWithText(strings.getString(KeyBinding.A.label)).assertTextContains(KeyBindings.formatKeyName(java.awt.event.KeyEvent.VK_Q), substring = true)
        // KeyBinding.A is the first row, so the first clear button is its own.
        onAllNodesWithText(strings.getString(384))[0].performClick()
        assertFalse(KeyBinding.A in controller.keyBindings.values)
        onAllNodesWithText(strings.getString(383))[0].assertExists()
    }

    @Test
    @Order(1)
    fun theBuyDialogShowsTheStoreOffersAndStaysUnpaid() = runComposeUiTest {
        val controller = EmulatorController()
        val offers = assertNotNull(PcStore(LicenseConfig.load().server!!, "pc-ui").fetchPrices())
        val opened = mutableListOf<String>()
        controller.openPurchase()
        // The dialog is drawn once the offers are in, so its first frame already lists them.
        val deadline = System.currentTimeMillis() + 10_000
        while (controller.purchaseState == EmulatorController.PurchaseState.LOADING && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(EmulatorController.PurchaseState.CHOOSE, controller.purchaseState)
        setContent {
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) { opened += uri }
            }) { BuyDialog(controller) }
        }
        val shown = offers.filter { o -> o.products.any { it !in controller.proConsoles } }
        shown.forEach { onAllNodesWithText(if (it.product == "all") strings.getString(632) else it.products.single().label + " PRO")[0].assertExists() }
        onAllNodesWithText(strings.getString(635).substringBefore("%"), substring = true)[0].performClick()
        waitUntil(timeoutMillis = 10_000) { controller.purchaseState == EmulatorController.PurchaseState.PAYING }
        assertEquals(1, opened.size)
        assertFalse(controller.isPro)
    }

    @Test
    @Order(2)
    fun theWelcomeScreenShowsThePairingQrAndTheRefusal() = runComposeUiTest {
        val controller = EmulatorController()
        setContent { WelcomeScreen(controller) }
        waitUntil(timeoutMillis = 10_000) { controller.unlockState == EmulatorController.UnlockState.WAITING }
        val code = assertNotNull(controller.pairingCode)
        val pixels = onRoot().captureToImage().toPixelMap()
        val argb = IntArray(pixels.width * pixels.height) { pixels[it % pixels.width, it / pixels.width].let { c ->
            (0xFF shl 24) or ((c.red * 255).toInt() shl 16) or ((c.green * 255).toInt() shl 8) or (c.blue * 255).toInt()
        } }
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(pixels.width, pixels.height, argb))))
        assertEquals(LicenseClient.buildPcUrl(code), qr.text)
        // The licence stand-in refuses every pairing.
        waitForText(strings.getString(580))
        assertEquals(EmulatorController.UnlockState.EXPIRED, controller.unlockState)
    }

    companion object {
        private val tmp: File = Files.createTempDirectory("ui").toFile()
        private lateinit var standIn: Process

        @JvmStatic
        @BeforeAll
        fun start() {
            System.getProperty("perfect.data") ?: System.setProperty("perfect.data", tmp.path)
            Locale.setDefault(Locale.ENGLISH)
            val java = File(System.getProperty("java.home"), "bin/java").path
            standIn = ProcessBuilder(java, "stubs/services/ServicesStandIn.java", "47443").redirectErrorStream(true).start()
            val out = standIn.inputStream.bufferedReader()
            while (out.readLine()?.startsWith("stand-in ready") == false) Unit
            Thread { out.forEachLine { } }.apply { isDaemon = true }.start()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            standIn.destroy()
        }
    }
}
