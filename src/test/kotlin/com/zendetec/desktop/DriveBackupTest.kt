package com.zendetec.desktop

import com.zendetec.desktop.resources.getString
import com.zendetec.drive.DriveHttpException
import com.zendetec.drive.ZipArchive
import com.zendetec.drive2.PropertiesStore
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder

/**
 * Drive backup and Google sign-in through DriveBackupManager as EmulatorController makes it, against
 * stubs/google/GoogleStandIn.java on 127.0.0.1; the browser step goes through the app's URL opener
 * (stubs/google/xdg-open on PATH).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class DriveBackupTest {
    companion object {
        private val home: File = Files.createTempDirectory("drive-test").toFile()
        private val driveFiles = File(home, "drive")
        private val standInLog = File(home, "stand-in.log")
        private lateinit var standIn: Process
        /**
         * 4096 bytes cycling 0 to 250, so byte 251 is 0 again and byte 300 is 49; a restore that
         * drops or shifts bytes fails the content comparison.
         */
        private val rom = ByteArray(4096) { (it % 251).toByte() }

        @JvmStatic
        @BeforeAll
        fun startStandIn() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            standIn = ProcessBuilder(java, "stubs/google/GoogleStandIn.java", "0", driveFiles.path)
                .redirectErrorStream(true).redirectOutput(standInLog).start()
            val deadline = System.currentTimeMillis() + 60_000
            while (!standInLog.readText().contains("\n") && System.currentTimeMillis() < deadline) Thread.sleep(100)
            // The address is read from the log rather than fixed, then published as the system
            // property perfect.google.base; if no address appeared before the deadline, the !!
            // fails the whole class here.
            System.setProperty("perfect.google.base", Regex("http://127\\.0\\.0\\.1:\\d+").find(standInLog.readText())!!.value)
        }

        @JvmStatic
        @AfterAll
        fun stopStandIn() {
            standIn.destroy()
        }

        /** One machine: its own data folder, and the sign-in EmulatorController shares between consoles. */
        private fun signIn(name: String) =
            GoogleSignIn(PropertiesStore(File(home, "$name/google_auth.properties")), pageRenderer = DriveBackupManager.Companion::buildPage)

        private fun manager(name: String, signIn: GoogleSignIn): DriveBackupManager =
            DriveBackupManager(RomLibrary(ConsoleType.GBA, File(home, "$name/gba")), { true }, {}, signIn, { false })

        private val firstSignIn by lazy { signIn("first") }
        private val first by lazy { manager("first", firstSignIn) }
        private val second by lazy { manager("second", signIn("second")) }

        /**
         * Turns a callback call into a blocking one: start gets a callback that completes the
         * future with its String? result, and get waits up to 120 seconds or throws
         * TimeoutException. The tests treat null as success and a string as the reported error.
         */
        private fun await(start: ((String?) -> Unit) -> Unit): String? =
            CompletableFuture<String?>().also { done -> start { done.complete(it) } }.get(120, TimeUnit.SECONDS)

        /**
         * Polls every 50 ms for up to 30 seconds and returns silently on timeout, leaving the
         * failure to the assertion that follows.
         */
        private fun waitFor(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        }
    }

    @Test
    @Order(1)
    fun `connect opens the sign-in page and keeps the account and refresh token`() {
        assertNull(await(first::signIn))
        assertEquals("standin.user@example.com", first.state.value.account)
        // The refresh token must be stored in this machine's properties file, which later tests
        // reopen with new GoogleSignIn instances.
        assertTrue(File(home, "first/google_auth.properties").readText().contains("refresh_token"))
    }

    @Test
    @Order(2)
    fun `backup uploads saves and ROMs, and an automatic one waits for a change`() {
        val library = first.library
        val romFile = File(home, "Quest.gba").apply { writeBytes(rom) }
        assertEquals(emptyList(), library.importFiles(listOf(romFile)))
        val game = library.listGames().single().also(library::reconcileGame) // as a launch does
        library.gameDataStore.saveFile(game.fileUri).apply { parentFile.mkdirs(); writeText("save one") }
        assertNull(await(first::backup))
        assertEquals(1L, first.state.value.remote?.version)
        assertEquals(listOf("Quest.gba"), first.state.value.driveRoms.map { it.name })
        // The exit flush: an upload started by flush is over once awaitSyncIdle returns.
        library.gameDataStore.saveFile(game.fileUri).writeText("save two")
        first.flush()
        runBlocking { first.awaitSyncIdle(30_000) }
        // The changed save, flushed, becomes version 2.
        assertEquals(2L, first.state.value.remote?.version)
    }

    @Test
    @Order(3)
    fun `a second computer lists the games on Drive once connected`() {
        assertNull(await(second::signIn))
        // The Drive ROM list fills in after sign-in, so poll before asserting.
        waitFor { second.state.value.driveRoms.isNotEmpty() }
        assertEquals(listOf("Quest.gba"), second.state.value.driveRoms.map { it.name })
    }

    @Test
    @Order(4)
    fun `restore brings saves and ROMs into an empty data folder`() {
        assertNull(await(second::restore))
        val game = second.library.listGames().single()
        assertEquals("Quest.gba", game.name)
        assertTrue(rom.contentEquals(game.file.readBytes()))
        // The restored save is the latest, from version 2, not save one.
        assertEquals("save two", second.library.gameDataStore.saveFile(game.fileUri).readText())
    }

    @Test
    @Order(5)
    fun `after a restore the next automatic backup uploads`() {
        val game = second.library.listGames().single()
        second.library.gameDataStore.saveFile(game.fileUri).writeText("save three")
        second.flush()
        runBlocking { second.awaitSyncIdle(30_000) }
        // The second machine's change continues the numbering after the first machine's two
        // backups, and Drive is no longer reported as newer.
        assertEquals(3L, second.state.value.remote?.version)
        assertEquals(false, second.state.value.newerOnDrive)
    }

    @Test
    @Order(6)
    fun `restore with no backup on Drive says so`() {
        // A fresh NES manager over the second machine's existing sign-in file; only GBA data was
        // ever backed up, so its restore finds nothing.
        val nes = DriveBackupManager(RomLibrary(ConsoleType.NES, File(home, "second/nes")), { true }, {}, signIn("second"), { false })
        assertNull(await(nes::signIn))
        assertEquals(getString(445), await(nes::restore))
    }

    @Test
    @Order(7)
    fun `delete from Drive removes the chosen ROM only`() {
        // The name is passed in lower case although the ROM was listed as Quest.gba; the test
        // expects it removed anyway.
        assertNull(await { first.deleteRoms(listOf("quest.gba"), it) })
        assertEquals(emptyList(), first.state.value.driveRoms)
        // Checks Drive directly with the first machine's token: no ROM items remain, but the
        // version 3 backup is untouched.
        val client = ZipArchive(firstSignIn.getAccessToken()!!, ConsoleType.GBA.drive)
        assertEquals(emptyList(), client.listItems())
        assertEquals(3L, client.getLatestBackup()?.version)
    }

    @Test
    @Order(8)
    fun `disconnect revokes the token and signs out`() {
        val token = firstSignIn.getAccessToken()!!
        first.disconnect()
        val deadline = System.currentTimeMillis() + 30_000
        while (first.state.value.account != null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertNull(first.state.value.account)
        assertTrue(standInLog.readText().contains("revoked grant of $token"))
        assertNull(firstSignIn.getAccessToken())
        assertEquals(401, assertFailsWith<DriveHttpException> { ZipArchive(token, ConsoleType.GBA.drive).getAccountEmail() }.statusCode)
    }

    @Test
    @Order(9)
    fun `a refused consent reports no access, and an account without an address is not kept`() {
        for ((flag, text) in listOf("deny" to 443, "no-email" to 444)) {
            val denied = File(driveFiles, flag).apply { createNewFile() }
            try {
                val third = manager("third-$flag", signIn("third-$flag"))
                assertEquals(getString(text), await(third::signIn))
                assertNull(third.state.value.account)
            } finally {
                denied.delete()
            }
        }
    }

    @Test
    @Order(10)
    fun `cancel connect stops waiting for the browser`() {
        val opened = CountDownLatch(1)
        // The URL opener only counts down the latch, so no browser answers and the sign-in keeps
        // waiting until cancelled.
        val unanswered = GoogleSignIn(PropertiesStore(File(home, "fifth/google_auth.properties")), urlOpener = { opened.countDown() })
        val fifth = manager("fifth", unanswered)
        val result = CompletableFuture<String?>().also { done -> fifth.signIn { done.complete(it) } }
        // Cancelling only after the opener ran ensures the cancel reaches a sign-in that is
        // already waiting.
        assertTrue(opened.await(30, TimeUnit.SECONDS))
        fifth.cancelConnect()
        assertEquals(getString(414), result.get(30, TimeUnit.SECONDS))
    }

    @Test
    @Order(11)
    fun `an access token is refreshed once it is about to expire`() {
        val fourth = manager("fourth", signIn("fourth"))
        assertNull(await(fourth::signIn))
        var now = System.currentTimeMillis()
        // A second GoogleSignIn over the same properties file with a clock the test controls; it
        // starts from the token the normal sign-in stored.
        val clocked = GoogleSignIn(PropertiesStore(File(home, "fourth/google_auth.properties")), clock = { now })
        val token = clocked.getAccessToken()
        assertEquals(token, clocked.getAccessToken())
        // Moving the clock an hour ahead makes the next call return a new token, which must still
        // name the account.
        now += 3_600_000L
        val refreshed = clocked.getAccessToken()!!
        assertNotEquals(token, refreshed)
        assertEquals("standin.user@example.com", ZipArchive(refreshed, ConsoleType.GBA.drive).getAccountEmail())
    }

    @Test
    @Order(12)
    fun `a token revoked elsewhere turns the next backup into the expired error`() {
        val signIn = signIn("fourth")
        val fourth = manager("fourth", signIn)
        ZipArchive.revokeToken(signIn.getAccessToken()!!)
        assertEquals(getString(448), await(fourth::backup))
        assertTrue(fourth.state.value.needsReconnect)
        // The failed backup also clears the stored token.
        assertNull(signIn.getAccessToken())
    }
}
