/*
 * Adapts the desktop backup manager to the shared Drive host interface. Sync properties and a
 * download cache live under the manager's data directory, and synced files come from the library
 * directory. The enabled flag and the access token are read again on every access. Drive errors
 * and known exceptions become localized messages looked up by string id.
 */
package com.zendetec.desktop

import com.zendetec.desktop.resources.getString
import com.zendetec.drive2.DriveError
import com.zendetec.drive2.DriveHost
import com.zendetec.drive2.PropertiesStore
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException

/**
 * Donne au module Drive partagé ce qu'il lui faut pour travailler avec cette app de bureau.
 */
class DriveBridge(
    private val manager: DriveBackupManager,
    private val isEnabledProvider: () -> Boolean,
) : DriveHost {

    override val store: PropertiesStore =
        PropertiesStore(File(manager.dataDir, "drive_sync.properties"))

    override val filesDir: File
        get() = manager.library.filesDir

    /**
     * The cache directory is created once, at construction; the result of mkdirs is not checked.
     */
    override val downloadDir: File = File(manager.dataDir, "cache").apply { mkdirs() }

    // Tient lieu de nom d'appareil : système d'exploitation et identifiant de plateforme.
    override val deviceName: String = "${System.getProperty("os.name")} · ${LicenseClient.getLocalPcName()}"

    override val isEnabled: Boolean
        get() = isEnabledProvider()

    override val accessToken: String?
        get() = manager.googleSignIn.getAccessToken()

    override fun invalidateToken(token: String) {
        // When the account is linked elsewhere, only the cached token is dropped so sign-in is
        // kept; otherwise the user is fully signed out.
        if (manager.isLinkedElsewhere()) manager.googleSignIn.clearCachedToken() else manager.googleSignIn.signOut()
    }

    /**
     * The when has no else branch, so adding a DriveError value requires a new branch here.
     */
    override fun describeError(error: DriveError): String = when (error) {
        DriveError.NO_ACCESS -> getString(443)
        DriveError.UNKNOWN_ACCOUNT -> getString(444)
        DriveError.QUOTA -> getString(450)
        DriveError.OFFLINE -> getString(449)
        DriveError.EXPIRED -> getString(448)
        DriveError.CONNECT_FIRST -> getString(447)
        DriveError.NO_BACKUP -> getString(445)
        DriveError.EMPTY_BACKUP -> getString(446)
        DriveError.READ_FILE -> getString(424)
        DriveError.REFUSED -> getString(451)
        DriveError.NO_GAME_SAVES -> getString(529)
        DriveError.GENERIC -> getString(453)
    }

    /**
     * Sign-in reasons are matched as exact strings; any other reason or exception type returns
     * null.
     */
    override fun describeThrowable(cause: Throwable): String? = when {
        cause is ConnectException || cause is SocketTimeoutException -> describeError(DriveError.OFFLINE)
        cause is GoogleSignInException && cause.reason == "cancelled" -> getString(414)
        cause is GoogleSignInException && cause.reason == "timeout" -> getString(586)
        cause is GoogleSignInException && cause.reason == "not_configured" -> getString(587)
        cause is GoogleSignInException && cause.reason == "access_denied" -> describeError(DriveError.NO_ACCESS)
        else -> null
    }

    override fun logError(message: String, cause: Throwable?) {
        // The cause is appended through its toString, usually class and message, without a stack
        // trace.
        System.err.println("[Drive] $message${if (cause != null) ": $cause" else ""}")
    }
}
