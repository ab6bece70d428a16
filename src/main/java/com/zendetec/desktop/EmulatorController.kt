package com.zendetec.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import com.zendetec.desktop.resources.LocalizedStrings
import com.zendetec.desktop.resources.ResourceProvider
import com.zendetec.j2me.JarGame
import com.zendetec.drive2.PropertiesStore
import java.awt.event.KeyEvent.VK_BACK_SPACE
import java.awt.event.KeyEvent.VK_DOWN
import java.awt.event.KeyEvent.VK_ENTER
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_F11
import java.awt.event.KeyEvent.VK_LEFT
import java.awt.event.KeyEvent.VK_RIGHT
import java.awt.event.KeyEvent.VK_UP
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking

/**
 * Estado central da interface. Mantém a biblioteca, ligações, definições e a sessão ativa em
 * estado observável pelo Compose.
 */
class EmulatorController internal constructor(
    private val settingsStore: SettingsStore = SettingsStore(FileLocator.locate("emulator_settings.properties")),
    private val keyBindingsStore: KeyBindings = KeyBindings(FileLocator.locate("key_mapping.properties")),
    private val licenseConfig: LicenseConfig = LicenseConfig.load(),
    private val licenseManager: LicenseManager =
        LicenseManager(File(DataDirectory.dataDir, "license.properties"), licenseConfig),
    private val libraries: Map<ConsoleType, RomLibrary> =
        EditionConfig.consoles.associateWith { RomLibrary(it) },
) {
    private val googleSignIn = GoogleSignIn(
        PropertiesStore(FileLocator.locate("google_auth.properties")),
        pageRenderer = DriveBackupManager.Companion::buildPage,
    )

    /** Consolas com Pro neste equipamento. */
    var proConsoles: Set<ConsoleType> by mutableStateOf(licenseManager.licensedProducts())
        private set

    var settings: EmulatorSettings by mutableStateOf(settingsStore.load())
        private set

    /** Cadeias de texto da interface no idioma escolhido. */
    var strings: LocalizedStrings by mutableStateOf(
        LocalizedStrings.forLanguage(settings.language).also { ResourceProvider.setCurrent(it) }
    )
        private set

    /** Consola atualmente selecionada — conjuntos distintos de ROM, BIOS, saves e ligações. */
    var console: ConsoleType by mutableStateOf(
        ConsoleType.findById(settings.console)?.takeIf { it in EditionConfig.consoles }
            ?: EditionConfig.consoles.first()
    )
        private set

    val isPro: Boolean
        get() = console in proConsoles

    /** Limite de jogos mostrado enquanto a consola atual não tem Pro. */
    val freeSlotsBadge: Int?
        get() = if (isPro) null else 3

    /** Aviso de que a biblioteca gratuita chegou ao limite. */
    var limitDialogVisible: Boolean by mutableStateOf(false)

    /** Ecrã Pro para quem já tem Pro na consola atual. */
    var proDialogVisible: Boolean by mutableStateOf(false)

    /** Ecrã de compra do Pro; aparece logo no arranque enquanto não há Pro em nenhuma consola. */
    var welcomeScreenVisible: Boolean by mutableStateOf(proConsoles.isEmpty())
        private set

    // Each manager gets lambdas that read controller state when called. Drive is allowed only for
    // Pro consoles that support it, and a refresh updates counters only if that console is
    // current.
    private val driveManagers: Map<ConsoleType, DriveBackupManager> =
        EditionConfig.consoles.associateWith { target ->
            DriveBackupManager(
                getLibrary(target),
                { target in proConsoles && target.isAvailable() },
                { if (console == target) refreshCounters() },
                googleSignIn,
                { isDriveLinkedElsewhere(target) },
            )
        }

    /** Biblioteca da consola atual. */
    val library: RomLibrary get() = getLibrary(console)

    fun getLibrary(target: ConsoleType): RomLibrary =
        libraries.getValue(target)

    val selectedDrive: DriveBackupManager get() = getDrive(console)

    fun getDrive(target: ConsoleType): DriveBackupManager =
        driveManagers.getValue(target)

    /** Verdadeiro quando outra consola já tem uma conta ligada ao Drive. */
    private fun isDriveLinkedElsewhere(target: ConsoleType): Boolean =
        driveManagers.any { (key, manager) -> key != target && manager.state.value.account != null }

    /** Jogos da consola atual, recarregados após cada alteração para o ecrã mostrar o estado real. */
    var games: List<DesktopGame> by mutableStateOf(library.listGames())
        private set

    /** Texto da pesquisa na biblioteca; `null` mostra todos os jogos. */
    private var query: String? by mutableStateOf(null)

    val searchQuery: String? get() = query

    fun setSearchQuery(text: String?) {
        query = text
    }

    /** Colunas da grelha de cartuchos da biblioteca. */
    val columnCount: Int get() = 4

    /** Aviso curto apresentado por baixo da biblioteca. */
    var notice: String? by mutableStateOf(null)

    var statusMessage: String? by mutableStateOf(null)

    var screen: MainTab by mutableStateOf(MainTab.LIBRARY)

    /** Sessão ativa de um jogo aberto, ou `null` quando a biblioteca está à vista. */
    var session: EmulatorSession? by mutableStateOf(null)
        private set

    /** Contador que muda sempre que a lista de jogos é alterada. */
    var libraryVersion: Int by mutableIntStateOf(0)
        private set

    /** Ligações atuais de teclado, mantidas separadas para o ecrã de opções poder reagir a alterações. */
    var keyBindings: Map<Int, KeyBinding> by mutableStateOf(keyBindingsStore.getBindings())
        private set

    /** Ação à espera da próxima tecla ou botão para ser ligada. */
    var pendingBinding: KeyBinding? by mutableStateOf(null)

    /** Verdadeiro enquanto o menu do jogo está aberto. */
    var gameMenuOpen: Boolean by mutableStateOf(false)
        private set

    var fastForward: Boolean by mutableStateOf(false)
        private set

    var cheatsEnabled: Boolean by mutableStateOf(true)
        private set

    var fullscreenToggled: Boolean by mutableStateOf(false)

    var hasBios: Boolean by mutableStateOf(library.biosFile.isFile)
        private set

    /** Contador que muda sempre que os dados de um jogo são alterados. */
    var gameDataVersion: Int by mutableIntStateOf(0)
        private set

    val firstGame: DesktopGame?
        get() = games.firstOrNull()

    // The current console reads the cached list. Other consoles are read from disk on each call.
    fun countGames(target: ConsoleType): Int =
        if (target == console) games.size else getLibrary(target).listGames().size

    fun replaceSettings(transform: (EmulatorSettings) -> EmulatorSettings) {
        val updated = transform(settings)
        settings = updated
        settingsStore.save(updated)
        session?.applySettings(updated)
        if (fastForward) {
            // A settings change reapplies the fast-forward speed only while fast-forward is on.
            // Otherwise the game keeps normal speed.
            session?.frameLoop?.speed = updated.general.fastForwardSpeed.multiplier
        }
    }

    fun changeLanguage(code: String) {
        replaceSettings { it.copy(language = code) }
        // Settings are saved first. `ResourceProvider` then gets the same strings the interface
        // shows.
        strings = LocalizedStrings.forLanguage(code).also { ResourceProvider.setCurrent(it) }
    }

    fun setViewMode(mode: ViewMode) {
        replaceSettings { it.copy(libraryView = mode) }
    }

    /** Troca a consola atual. Os conjuntos pertencem a cada consola — nada é copiado. */
    fun selectConsole(target: ConsoleType) {
        // Switching console is refused while a game is open, and switching to the same console
        // does nothing.
        if (session != null || target == console) return
        console = target
        notice = null
        refreshCounters()
        DesktopAnalytics.setUserProperty("console", target.id)
        DesktopAnalytics.logEvent("console_open", "console" to target.id, "games" to games.size)
        // `replaceSettings` saves the chosen console, so it is restored on the next launch.
        replaceSettings { it.copy(console = target.id) }
        selectedDrive.refresh()
    }

    private fun refreshCounters() {
        games = library.listGames()
        hasBios = library.biosFile.isFile
        // Both counters change even when the list is the same, which forces observers to re-read
        // per-game data.
        libraryVersion++
        gameDataVersion++
    }

    /**
     * Importa um ou vários ficheiros largados sobre a janela. As extensões dividem-nos por consola e
     * cada grupo vai para a respetiva biblioteca. Depois passa para a consola afetada, para o
     * utilizador ver os jogos onde os largou.
     */
    fun importFiles(files: List<File>) {
        if (files.isEmpty()) return
        val messages = mutableListOf<String>()
        var limitReached = false

        // Um arquivo compactado resolve-se para o JAR que contém, ou fica registado como erro.
        val resolved = files.mapNotNull { file ->
            if (ConsoleType.isZip(file) && ConsoleType.JAR in EditionConfig.consoles) {
                // A null from `extractJar` drops the zip from the import and records a message, so
                // the other files still go through.
                ConsoleType.extractJar(file) ?: run {
                    messages.add("${file.name}: ${strings.getString(750)}")
                    null
                }
            } else {
                file
            }
        }.distinctBy { it.absoluteFile }

        val grouped = resolved.groupBy { ConsoleType.findConsole(it) }
        grouped[null]?.forEach { messages.add("${it.name}: ${strings.getString(593)}") }

        val importedTo = mutableListOf<ConsoleType>()
        for ((candidate, members) in grouped) {
            if (candidate == null) continue
            val targetLibrary = getLibrary(candidate)
            val existing = targetLibrary.listGames()
            val allowed = if (candidate in proConsoles) members
            else {
                val known = existing.mapTo(HashSet()) { it.file.absoluteFile }
                // Regravar um jogo já incorporado não gasta vaga.
                var vagas = 3 - existing.size
                // Postfix decrement: the check uses the old value and then lowers it. With 1
                // existing game, `vagas` starts at 2, and three new files give the checks 2>0, 1>0
                // and 0>0, so only two get in. Known files short-circuit before the decrement, so
                // they never use up a slot.
                members.filter { it.absoluteFile in known || vagas-- > 0 }
            }
            if (allowed.size < members.size) limitReached = true

            val failures = targetLibrary.importFiles(allowed)
            messages.addAll(failures)
            if (allowed.isNotEmpty()) importedTo.add(candidate)

            // Logs only when at least one file succeeded. For example, 3 allowed and 1 failure
            // logs count 2 and failed 1.
            if (allowed.size > failures.size) {
                DesktopAnalytics.logEvent(
                    "games_added",
                    "console" to candidate.id,
                    "count" to allowed.size - failures.size,
                    "failed" to failures.size,
                )
            }
        }

        // Permanecer na consola atual quando ali coube algum jogo; senão, saltar para a primeira afetada.
        val target = importedTo.firstOrNull { it == console } ?: importedTo.firstOrNull()
        // If any file landed on the current console, the view stays there. Otherwise it switches
        // to the first console that received files.
        if (target != null && target != console) {
            selectConsole(target)
            statusMessage = strings.getString(596, target.label)
        } else {
            games = library.listGames()
        }
        notice = messages.takeIf { it.isNotEmpty() }?.joinToString("\n")

        if (limitReached) {
            limitDialogVisible = true
            DesktopAnalytics.logEvent("library_limit_reached", "console" to console.id, "limit" to 3)
        }
    }

    /**
     * Abre um ficheiro: se pertence a outra consola muda primeiro para ela, importa-o se ainda não
     * estiver na biblioteca e abre o jogo.
     */
    fun openGame(file: File) {
        val target = ConsoleType.findConsole(file) ?: run {
            notice = strings.getString(593)
            return
        }
        val path = (if (ConsoleType.isJadFile(file)) ConsoleType.findJarForJad(file) ?: file else file).absoluteFile
        // `selectConsole` does nothing while a session is open, so the current console can stay
        // different from `target`.
        if (target != console) selectConsole(target)

        val targetLibrary = getLibrary(target)
        val game = targetLibrary.listGames().firstOrNull { it.file.absoluteFile == path }
            ?: run {
                // The import can still refuse the file because of the free limit or an error. The
                // lookup then finds nothing and no game opens.
                importFiles(listOf(path))
                targetLibrary.listGames().firstOrNull { it.file.absoluteFile == path }
            }

        if (game != null) openGame(game)
    }

    fun openProScreen() {
        DesktopAnalytics.logEvent("pro_screen_open", "console" to console.id, "is_pro" to isPro)
        limitDialogVisible = false
        if (isPro) proDialogVisible = true else welcomeScreenVisible = true
    }

    /** Guarda das funcionalidades exclusivas ao Pro. */
    fun exigirPro(): Boolean {
        if (isPro) return true
        statusMessage = strings.getString(584)
        openProScreen()
        return false
    }

    fun dismissProScreen() {
        cancelUnlock()
        welcomeScreenVisible = false
    }

    fun closePro() {
        cancelUnlock()
        proDialogVisible = false
    }

    var unlockState: UnlockState by mutableStateOf(UnlockState.IDLE)
        private set

    /** Código de ativação apresentado enquanto se espera pela confirmação. */
    var pairingCode: String? by mutableStateOf(null)
        private set

    /** Identifica o pedido de ativação em curso; deixa de coincidir quando é cancelado. */
    @Volatile
    private var unlockToken: Any? = null

    fun startUnlock() {
        val server = licenseConfig.server
        if (!licenseConfig.isComplete || server == null) {
            unlockState = UnlockState.NOT_CONFIGURED
            return
        }
        val token = Any()
        unlockToken = token
        pairingCode = null
        unlockState = UnlockState.CREATING

        val products = EditionConfig.consoles.filter { it !in proConsoles }
            .ifEmpty { EditionConfig.consoles }
            .map { it.key }

        // This thread assigns Compose state directly, so every update happens off the UI thread.
        Thread({
            val client = LicenseClient(server, licenseManager.pcId)
            val code = client.requestPairingCode(products)
            // The network call may return after `cancelUnlock` or a newer request has replaced the
            // token. A result for a stale token is discarded without touching state.
            if (unlockToken !== token) return@Thread
            if (code == null) {
                unlockState = UnlockState.OFFLINE
                return@Thread
            }
            pairingCode = code
            unlockState = UnlockState.WAITING

            // O código expira ao fim de dez minutos mesmo que o diálogo continue aberto.
            val deadline = System.currentTimeMillis() + 600000L
            while (unlockToken === token) {
                Thread.sleep(2000L)
                // The token is checked again after sleeping, so a cancel made during the
                // two-second wait takes effect before the next request.
                if (unlockToken !== token) return@Thread

                val status = client.checkPairingStatus(code)
                if (status is LicenseClient.LicenseStatus.Approved) {
                    // Clearing the token first stops the loop and lets a late cancel find nothing
                    // left to cancel.
                    unlockToken = null
                    val unlocked = licenseManager.activateProduct(status.license)
                    if (unlocked != null) {
                        proConsoles = licenseManager.licensedProducts()
                        reportEdition()
                        DesktopAnalytics.logEvent("pro_unlocked", "method" to "qr_code", "console" to unlocked.id)
                        proDialogVisible = false
                        welcomeScreenVisible = false
                        unlockState = UnlockState.IDLE
                        // The console is only switched when no game is open, because
                        // `selectConsole` ignores changes during a session.
                        if (session == null) selectConsole(unlocked)
                        statusMessage = strings.getString(554, unlocked.label)
                    } else {
                        unlockState = UnlockState.OFFLINE
                    }
                    return@Thread
                }
                if (status == LicenseClient.LicenseStatus.Expired) {
                    unlockState = UnlockState.EXPIRED
                    return@Thread
                }
                if (System.currentTimeMillis() > deadline) {
                    unlockState = UnlockState.EXPIRED
                    return@Thread
                }
            }
        }, "perfect-unlock").apply { isDaemon = true }.start()
    }

    fun cancelUnlock() {
        unlockToken = null
        pairingCode = null
        unlockState = UnlockState.IDLE
    }

    /** Verdadeiro enquanto o diálogo de compra está aberto. */
    var buyDialogVisible: Boolean by mutableStateOf(false)
        private set

    var purchaseState: PurchaseState by mutableStateOf(PurchaseState.LOADING)
        private set

    /** Ofertas em apresentação, carregadas do servidor ao abrir o ecrã. */
    var offers: List<PcStore.Offer> by mutableStateOf(emptyList())
        private set

    /** Identificação da encomenda atual, para mostrar ao utilizador. */
    var orderCode: String? by mutableStateOf(null)
        private set

    /** Motivo pelo qual o último restauro falhou. */
    var restoreError: String? by mutableStateOf(null)
        private set

    /** Códigos das encomendas guardadas neste equipamento. */
    var purchaseCodes: List<String> by mutableStateOf(licenseManager.getPurchaseCodes())
        private set

    /** Endereço da página de pagamento em aberto. */
    private var checkoutUrl: String? = null

    /** Identifica a encomenda acompanhada; deixa de coincidir quando é cancelada. */
    @Volatile
    private var checkoutToken: Any? = null

    val hasPurchaseSession: Boolean get() {
        return licenseConfig.isPcStore && licenseConfig.isComplete
    }

    private fun purchaseSession(): PcStore? {
        val server = licenseConfig.server ?: return null
        return if (hasPurchaseSession) PcStore(server, licenseManager.pcId) else null
    }

    fun openPurchase() {
        buyDialogVisible = true
        restoreError = null

        // `buyDialogVisible` and `restoreError` are reset even while a payment is open. Offers are
        // reloaded only when no payment is in progress, so the PAYING screen is kept.
        if (purchaseState == PurchaseState.PAYING) return
        loadOffers()
    }

    fun closeBuy() {
        buyDialogVisible = false
        // While PAYING, closing the dialog leaves the order being polled, and reopening returns to
        // it.
        if (purchaseState == PurchaseState.PAYING) return

        purchaseState = PurchaseState.LOADING
    }

    fun loadOffers() {
        val pc = purchaseSession() ?: run {
            purchaseState = PurchaseState.UNAVAILABLE
            return
        }
        purchaseState = PurchaseState.LOADING

        Thread(
            {
                val prices = pc.fetchPrices()

                // O utilizador fechou o ecrã antes da resposta chegar.
                if (purchaseState != PurchaseState.LOADING) return@Thread

                if (prices == null) {
                    purchaseState = PurchaseState.OFFLINE
                } else {
                    // An offer is shown only if it contains at least one console not yet unlocked
                    // on this device.
                    val missing = EditionConfig.consoles.filter { it !in proConsoles }
                    offers = prices.filter { offer ->
                        offer.products.any { it in missing }
                    }
                    purchaseState = if (offers.isEmpty()) PurchaseState.UNAVAILABLE
                                    else PurchaseState.CHOOSE
                }
            },
            "perfect-offers"
        ).apply { isDaemon = true }.start()
    }

    fun buyOffer(offer: PcStore.Offer, onOpen: (String) -> Unit) {
        val pc = purchaseSession() ?: return
        val token = Any()
        checkoutToken = token
        purchaseState = PurchaseState.OPENING

        Thread(
            {
                val checkout = pc.createCheckout(offer.product, strings.locale.toLanguageTag())

                // O utilizador fechou antes de a página voltar.
                if (checkoutToken !== token) return@Thread

                if (checkout == null) {
                    purchaseState = PurchaseState.OFFLINE
                    return@Thread
                }
                // Guarda a encomenda antes de abrir a página, para a retomar num próximo arranque.
                licenseManager.pendingOrder = checkout.order
                checkoutUrl = checkout.url
                orderCode = PcStore.formatCode(checkout.order)
                purchaseState = PurchaseState.PAYING
                onOpen(checkout.url)
                // 1800000 ms is thirty minutes of polling at 3000 ms intervals, about 600 checks.
                pollOrder(pc, checkout.order, token, 1800000L)
            },
            "perfect-buy",
        ).apply { isDaemon = true }.start()
    }

    fun reopenCheckout(onUrl: (String) -> Unit) {
        checkoutUrl?.let(onUrl)
    }

    // Clearing the token makes the polling thread exit on its next pass. The stored pending order
    // is not cleared here.
    fun cancelPayment() {
        checkoutToken = null
        orderCode = null
        checkoutUrl = null

        loadOffers()
    }

    /** Pergunta ao servidor pelo estado da encomenda até ser paga, expirar ou passar o prazo. */
    private fun pollOrder(pc: PcStore, order: String, token: Any, timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (checkoutToken === token) {
            val status = pc.checkOrder(order)
            if (status is PcStore.PurchaseStatus.Paid) {
                // The token is cleared and the pending order forgotten before unlocking, so
                // neither the loop nor a later launch polls the paid order again.
                checkoutToken = null
                licenseManager.pendingOrder = null
                applyUnlock(status.code, status.licenses)
                return
            }
            if (status == PcStore.PurchaseStatus.Expired) {
                checkoutToken = null
                licenseManager.pendingOrder = null
                // Only moves to EXPIRED if the user is still on the payment screen. Otherwise the
                // current screen is left unchanged.
                if (purchaseState == PurchaseState.PAYING) {
                    purchaseState = PurchaseState.EXPIRED
                }
                return
            }
            if (System.currentTimeMillis() > deadline) {
                // On timeout the pending order stays stored. If the payment screen is still shown,
                // the offers are reloaded.
                if (purchaseState == PurchaseState.PAYING) {
                    loadOffers()
                }
                return
            }
            Thread.sleep(3000L)
        }
    }

    fun showRestore() {
        restoreError = null
        purchaseState = PurchaseState.RESTORE
    }

    fun restorePurchase(code: String) {
        val pc = purchaseSession() ?: return
        restoreError = null
        purchaseState = PurchaseState.RESTORING

        Thread(
            {
                when (val result = pc.restoreLicenses(code)) {
                    is PcStore.RestoreResult.Done -> applyUnlock(result.code, result.licenses)
                    PcStore.RestoreResult.NotFound ->
                        failRestore(strings.getString(647))
                    is PcStore.RestoreResult.TooManyPcs ->
                        failRestore(strings.getString(648, result.max))
                    PcStore.RestoreResult.Offline ->
                        failRestore(strings.getString(572))
                }
            },
            "perfect-restore"
        ).apply { isDaemon = true }.start()
    }

    private fun failRestore(message: String) {
        restoreError = message
        purchaseState = PurchaseState.RESTORE
    }

    private fun applyUnlock(orderId: String, licenses: List<String>) {
        // Licences that `findLicense` does not accept are ignored. If none is accepted, the unlock
        // fails as if the order was not found.
        val unlocked = licenses.mapNotNull { licenseManager.activateProduct(it) }
        if (unlocked.isEmpty()) {
            failRestore(strings.getString(647))
            return
        }
        // Purchase codes are saved before `proConsoles` is recomputed, so the restore list and the
        // unlocked consoles come from the same saved data.
        licenseManager.addPurchaseCode(orderId)
        purchaseCodes = licenseManager.getPurchaseCodes()
        proConsoles = licenseManager.licensedProducts()
        reportEdition()

        for (product in unlocked) {
            DesktopAnalytics.logEvent("pro_unlocked", "method" to "purchase", "console" to product.id)
        }
        orderCode = PcStore.formatCode(orderId)
        checkoutUrl = null
        welcomeScreenVisible = false
        purchaseState = PurchaseState.DONE
        buyDialogVisible = true

        // The view switches to a newly unlocked console only when no game is open and the current
        // console is still without Pro.
        if (session == null && console !in proConsoles) selectConsole(unlocked.first())
        statusMessage = strings.getString(554, unlocked.joinToString(", ") { it.label })
    }

    /** Retoma no arranque uma encomenda que ficou por confirmar. */
    private fun resumePendingOrder() {
        val orderId = licenseManager.pendingOrder ?: return
        val pc = purchaseSession() ?: return
        val token = Any()
        checkoutToken = token
        // With a zero timeout, the deadline has already passed after the first check. The order is
        // queried once and the loop returns unless it is paid or expired.
        Thread({ pollOrder(pc, orderId, token, 0L) }, "perfect-pending-order")
            .apply { isDaemon = true }.start()
    }

    /** Jogos à espera de confirmação para serem removidos também do Drive. */
    var pendingDeletion: List<DesktopGame>? by mutableStateOf(null)

    fun requestRemoval(selection: List<DesktopGame>) {
        if (selection.isEmpty()) return
        val drive = selectedDrive.state.value
        // Confirmation is asked only when the games have Drive backups that may be deleted.
        // Otherwise removal proceeds without touching Drive.
        if (isPro && console.hasStoreListing() && drive.account != null && drive.deleteFromDrive &&
            selection.any { drive.containsRom(it.name) }
        ) {
            pendingDeletion = selection
            return
        }
        removeGames(selection, false)
    }

    fun removeGames(selection: List<DesktopGame>, fromDrive: Boolean) {
        pendingDeletion = null
        // The manager is captured before removal so the refresh and deletion target the console
        // the games were removed from.
        val drive = selectedDrive
        library.saveGameLibrary(library.listGames() - selection.toSet())
        games = library.listGames()
        drive.refresh()
        DesktopAnalytics.logEvent(
            "games_removed",
            "console" to console.id,
            "count" to selection.size,
            "from_drive" to fromDrive,
        )
        if (fromDrive) {
            drive.deleteRoms(selection.map { it.name }) { message ->
                statusMessage = message ?: strings.getString(533)
            }
        }
    }

    fun openGame(game: DesktopGame) {
        if (session != null) return
        notice = null
        EmulatorSession.create(library, game, settings)
            .onSuccess { opened ->
                session = opened
                gameStartTime = System.currentTimeMillis()
                DesktopAnalytics.logEvent(
                    "game_open",
                    "console" to console.id,
                    "game_name" to game.name,
                    "is_pro" to isPro,
                )
                cheatsEnabled = opened.isCheatsEnabled
                fastForward = false
                gameMenuOpen = false
            }
            .onFailure { error ->
                notice = error.message ?: strings.getString(406)
                DesktopAnalytics.logEvent(
                    "game_open_failed",
                    "console" to console.id,
                    "game_name" to game.name,
                    "error_type" to error.javaClass.simpleName,
                )
            }
        // The list is reloaded whether or not the game opened.
        games = library.listGames()
    }

    fun closeGame() {
        val current = session ?: return
        // The session is cleared before `shutdown`, so observers stop using it before it is released.
        session = null
        gameMenuOpen = false
        fastForward = false
        fullscreenToggled = false
        current.shutdown()
        DesktopAnalytics.logEvent(
            "game_close",
            "console" to current.console.id,
            "game_name" to current.game.name,
            "play_minutes" to (System.currentTimeMillis() - gameStartTime) / 60000L,
        )
        games = library.listGames()
        libraryVersion++
        getDrive(current.console).flush()
    }

    fun restoreFromDrive() {
        if (session != null) {
            statusMessage = strings.getString(403)
            return
        }
        selectedDrive.restore { message -> statusMessage = message ?: strings.getString(117) }
    }

    fun openMenu() {
        val current = session ?: return
        // The game is paused and pressed input is replayed before the menu locks input.
        current.saveProgress()
        current.frameLoop.paused = true
        current.j2meCore?.setVisibility(false)
        current.clearButtons()
        gameMenuOpen = true
    }

    fun closeMenu() {
        gameMenuOpen = false
        session?.frameLoop?.paused = false
        session?.j2meCore?.setVisibility(true)
    }

    fun toggleCheats() {
        val current = session ?: return
        cheatsEnabled = current.toggleCheats()
        statusMessage = strings.getString(if (cheatsEnabled) 263 else 264)
    }

    fun openKeyMapping() {
        gameMenuOpen = false
        session?.frameLoop?.paused = true
        screen = MainTab.KEY_MAPPING
    }

    fun backToLibrary() {
        System.err.println("[Perfect] Voltar: \$screen -> LIBRARY")
        screen = MainTab.LIBRARY
    }

    fun backFromKeyMapping() {
        pendingBinding = null
        if (session != null) {
            screen = MainTab.LIBRARY
            closeMenu()
        } else {
            screen = MainTab.SETTINGS
        }
    }

    fun toggleFastForward(enabled: Boolean) {
        val current = session ?: return
        fastForward = enabled
        current.frameLoop.speed = (
            if (enabled) settings.general.fastForwardSpeed.multiplier else 1
        )
    }

    fun saveState(slot: Int) {
        val current = session ?: return
        statusMessage = if (current.saveState(slot)) {
            strings.getString(257, describeSlot(slot))
        } else {
            strings.getString(258)
        }
    }

    fun loadState(slot: Int) {
        val current = session ?: return
        statusMessage = if (current.loadState(slot)) {
            strings.getString(259, describeSlot(slot))
        } else {
            strings.getString(260, describeSlot(slot))
        }
    }

    fun resetGame() {
        val current = session ?: return
        statusMessage = strings.getString(if (current.reset()) 265 else 266)
    }

    /** Nome do slot de estado para as mensagens; o slot 0 é o de gravação rápida. */
    fun describeSlot(slot: Int): String =
        if (slot == 0) strings.getString(288) else strings.getString(289, slot)

    fun handleKeyEvent(event: KeyEvent): Boolean {
        val pressed = event.type == KeyEventType.KeyDown
        val code = event.key.nativeKeyCode
        pendingBinding?.let { binding ->
            if (!pressed) return true
            // A key or pad code maps to one action only. Any previous action on that code is
            // removed, but an action may keep several codes.
            keyBindings = keyBindings.filterKeys { it != code } + (code to binding)
            keyBindingsStore.save(keyBindings)
            pendingBinding = null
            return true
        }
        if (welcomeScreenVisible) {
            // While the purchase screen is shown, Escape dismisses it and every other key goes
            // back to the window.
            if (pressed && code == VK_ESCAPE) {
                dismissProScreen()
                return true
            }
            return false
        }
        // Escape steps back through the menus only when no game is open. On the library screen it
        // is not consumed.
        if (pressed && code == VK_ESCAPE && session == null) {
            when (screen) {
                MainTab.SETTINGS -> backToLibrary()
                MainTab.KEY_MAPPING -> backFromKeyMapping()
                MainTab.LIBRARY -> return false
            }
            return true
        }
        val current = session ?: return false
        if (screen == MainTab.KEY_MAPPING) return false
        // F11 é tratado aqui, antes das ligações.
        if (code == VK_F11) {
            if (pressed) fullscreenToggled = !fullscreenToggled
            return true
        }
        val keypad = current.j2meCore
        // Escape never reaches the keypad, so it can always reach its binding, usually the menu.
        if (keypad != null && !gameMenuOpen && code != VK_ESCAPE) {
            if (keypad.wantsText()) {
                if (pressed) {
                    if (code == VK_BACK_SPACE) {
                        keypad.typeChar('\b')
                    } else if (event.utf16CodePoint in 32 until 65535) {
                        keypad.typeChar(event.utf16CodePoint.toChar())
                    }
                }
                // Enquanto se escreve, só as setas e o Enter seguem para o jogo.
                if (code != VK_UP && code != VK_DOWN && code != VK_LEFT && code != VK_RIGHT && code != VK_ENTER) return true
            } else if (keyBindings[code] == null && keypad.pressKey(code, pressed)) {
                return true
            }
        }
        return handleBinding(code, pressed)
    }

    private fun handleBinding(code: Int, pressed: Boolean): Boolean {
        val current = session ?: return false
        val action = keyBindings[code] ?: return false
        if (gameMenuOpen) {
            // While the menu is open, only a new MENU press is acted on, and it closes the menu.
            // `heldHotkeys` stops a held key from reopening or reclosing the menu.
            if (pressed && action == KeyBinding.MENU && heldHotkeys.add(code)) {
                closeMenu()
            } else if (!pressed) {
                heldHotkeys.remove(code)
            }
            return true
        }
        if (!action.isCheatOrShortcut) {
            if (pressed) current.addButton(action) else current.removeButton(action)
            return true
        }
        // Hotkey releases are consumed. They only end fast-forward when hold mode is on.
        if (!pressed) {
            heldHotkeys.remove(code)
            if (action == KeyBinding.FAST_FORWARD && settings.general.fastForwardHold) {
                toggleFastForward(false)
            }
            return true
        }
        // Atalhos disparam uma vez por pressão, ignorando a repetição automática.
        if (!heldHotkeys.add(code)) return true
        when (action) {
            KeyBinding.QUICK_SAVE -> saveState(0)
            KeyBinding.QUICK_LOAD -> loadState(0)
            KeyBinding.FAST_FORWARD ->
                toggleFastForward(if (settings.general.fastForwardHold) true else !fastForward)
            KeyBinding.SCREENSHOT ->
                statusMessage = strings.getString(if (current.saveScreenshot() != null) 261 else 262)
            KeyBinding.CHEATS_TOGGLE -> toggleCheats()
            KeyBinding.MENU -> openMenu()
            else -> {}
        }
        return true
    }

    /** Códigos de teclas de atalho atualmente pressionadas. */
    private val heldHotkeys = HashSet<Int>()

    /** Nome do comando ligado por último. */
    var gamepadName: String? by mutableStateOf(null)
        private set

    /** Desligado enquanto a janela não tem o foco: novas pressões do comando são ignoradas. */
    private var inputActive = true

    // Pad callbacks arrive from the poller's thread. `invokeLater` moves them to the Swing event
    // thread before they touch state.
    private val poller = GamepadPoller { button, pressed ->
        SwingUtilities.invokeLater { onPadEvent(button, pressed) }
    }.apply {
        setStatusListener { name ->
            SwingUtilities.invokeLater {
                // The connection event is logged only when a pad appears after none was connected,
                // not when one pad replaces another.
                if (name != null && gamepadName == null) {
                    DesktopAnalytics.logEvent("gamepad_connected", "console" to console.id)
                }
                gamepadName = name
            }
        }
    }

    val isGamepadEnabled: Boolean get() = poller.isSupported

    private fun onPadEvent(button: PadButton, pressed: Boolean) {
        pendingBinding?.let { binding ->
            if (pressed && inputActive) {
                keyBindings = keyBindings.filterKeys { it != button.code } + (button.code to binding)
                keyBindingsStore.save(keyBindings)
                pendingBinding = null
                return
            }
            return
        }
        // Only new presses are blocked while unfocused. Releases still pass so held actions can
        // end.
        if (!inputActive && pressed) return
        if (!welcomeScreenVisible && session != null && screen != MainTab.KEY_MAPPING) {
            handleBinding(button.code, pressed)
        }
    }

    fun unbindAction(action: KeyBinding) {
        keyBindings = keyBindings.filterValues { it != action }
        keyBindingsStore.save(keyBindings)
    }

    fun resetKeys() {
        keyBindings = KeyBindings.defaultBindings
        keyBindingsStore.save(keyBindings)
    }

    /** Instante da última sincronização em segundo plano, para não perguntar ao servidor a cada clique. */
    private var lastRefresh = 0L

    /** [System.currentTimeMillis] ao abrir o jogo atual, para o evento `game_close`. */
    private var gameStartTime = 0L

    /** [System.currentTimeMillis] de arranque, para o evento `app_exit`. */
    private val appStartTime = System.currentTimeMillis()

    /** Sincroniza o Drive ao voltar à janela, no máximo uma vez por minuto. */
    fun onWindowFocus() {
        inputActive = true
        if (session == null && isPro && selectedDrive.state.value.account != null) {
            val now = System.currentTimeMillis()
            // 60000 ms limits syncing to once per minute. `lastRefresh` changes only when a sync
            // actually starts.
            if (now - lastRefresh < 60000L) return
            lastRefresh = now
            selectedDrive.flush()
        }
    }

    /**
     * Liberta tudo o que estava pressionado: a libertação das teclas não chega quando a janela
     * perde o foco.
     */
    fun onWindowBlur() {
        inputActive = false
        val current = session ?: return

        current.saveProgress()
        // Releases missed while the window was unfocused would leave codes in `heldHotkeys` and
        // block those hotkeys. Clearing it makes the next press fire.
        heldHotkeys.clear()
        if (fastForward && settings.general.fastForwardHold) {
            toggleFastForward(false)
        }
        current.clearButtons()
    }

    // === Jogo: ficheiros e definições ===

    private fun reportOutcome(message: String?, fallbackId: Int) {
        statusMessage = message ?: strings.getString(fallbackId)
        gameDataVersion++
    }

    fun importPatch(game: DesktopGame, file: File) {
        reportOutcome(library.importPatch(game, file), 109)
    }

    fun removePatch(game: DesktopGame) {
        library.deletePatch(game)
        gameDataVersion++
    }

    fun importSaveData(game: DesktopGame, file: File) {
        if (!exigirPro()) return
        if (session != null) {
            statusMessage = strings.getString(551)
            return
        }
        reportOutcome(library.importSaveData(game, file), 110)
    }

    fun setSaveType(game: DesktopGame, type: SaveType) {
        library.saveTypeStore.setSaveType(game.fileUri, type)
        gameDataVersion++
    }

    fun setResolution(game: DesktopGame, resolution: String?) {
        library.screenSizes.edit {
            if (resolution == null) remove(game.fileUri) else putString(game.fileUri, resolution)
        }
        gameDataVersion++
    }

    /** Resolução escolhida para o jogo e a resolução nativa lida do JAR. */
    fun describeResolution(game: DesktopGame): Pair<String?, String> {
        val custom = library.screenSizes.getString(game.fileUri)
        // If the JAR cannot be read or has no size, 240x320 is reported as native.
        val native = runCatching { JarGame.open(game.file).screenSize }.getOrNull()
            ?.let { "${it[0]}x${it[1]}" } ?: "240x320"
        return custom to native
    }

    internal fun setRegion(game: DesktopGame, region: VideoRegion) {
        library.regionStore.saveRegion(game.fileUri, region)
        gameDataVersion++
    }

    fun setModel(game: DesktopGame, model: GbModel) {
        library.modelStore.writeModel(game.fileUri, model)
        gameDataVersion++
    }

    fun importBios(file: File) {
        // The GBC console uses a different fallback message from the others.
        reportOutcome(library.importBios(file), if (console == ConsoleType.GBC) 615 else 120)
        hasBios = library.biosFile.isFile
    }

    fun removeBios() {
        library.deleteBios()
        hasBios = false
    }

    fun resetAdvanced() {
        replaceSettings { it.copy(advanced = AdvancedOptions()) }
        library.modelStore.clear()
        gameDataVersion++
    }

    fun exportBackup(file: File, includeSaves: Boolean) {
        reportOutcome(library.exportArchive(file, includeSaves), 116)
    }

    fun importBackup(file: File) {
        if (!exigirPro()) return
        if (session != null) {
            statusMessage = strings.getString(403)
            return
        }
        reportOutcome(library.importArchive(file), 117)
        games = library.listGames()
        libraryVersion++
    }

    // === Estatísticas ===

    /** Prepara o envio de estatísticas e o registo de falhas. */
    private fun initAnalytics() {
        // `DesktopAnalytics.initialize` returns whether this is the first run. The version falls back to
        // "dev" when the packaging property is absent.
        val firstRun = DesktopAnalytics.initialize(
            FileLocator.locate("analytics.properties"),
            System.getProperty("jpackage.app-version") ?: "dev",
            strings.locale.toLanguageTag(),
        )
        reportEdition()
        DesktopAnalytics.setUserProperty("console", console.id)
        DesktopAnalytics.logEvent(
            "app_open",
            "first_run" to firstRun,
            "console" to console.id,
            "games" to games.size,
            "pro_consoles" to proConsoles.size,
        )

        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { worker, failure ->
            // O envio nunca pode impedir o aviso normal de uma falha.
            runCatching {
                // Failures are wrapped in `runCatching`, so a failing report cannot stop the
                // earlier handler or the stack trace from running.
                DesktopAnalytics.logError(failure!!, true)
                DesktopAnalytics.flush()
            }
            // Any previous handler is chained, not replaced.
            if (previous != null) previous.uncaughtException(worker, failure)
            else failure.printStackTrace()
        }
    }

    /** Regista em que consolas há Pro (nada sobre ROMs). */
    private fun reportEdition() {
        // Only which consoles have Pro is recorded. An empty set is sent as "none".
        DesktopAnalytics.setUserProperty("edition", if (proConsoles.isEmpty()) "free" else "pro")
        DesktopAnalytics.setUserProperty(
            "pro_consoles",
            proConsoles.joinToString(",") { it.id }.ifEmpty { "none" }
        )
        DesktopAnalytics.setUserProperty(
            "app_edition",
            EditionConfig.editionId + if (EditionConfig.isStoreUnlocked) "_store" else ""
        )
    }

    // === Atualizações ===

    var updateState: UpdateState by mutableStateOf(UpdateState.IDLE)
        private set

    /** Versão mais recente encontrada. */
    var pendingUpdate: AppUpdater.Release? by mutableStateOf(null)
        private set

    /** Parte transferida entre zero e um, para a barra do diálogo. */
    var updateProgress: Float by mutableStateOf(0f)
        private set

    var updateDialogVisible: Boolean by mutableStateOf(false)

    /** O instalador foi lançado; falta apenas fechar a aplicação. */
    var exitRequested: Boolean by mutableStateOf(false)
        private set

    /** Identifica a transferência em curso; deixa de coincidir quando é cancelada. */
    @Volatile
    private var updateToken: Any? = null

    /** Guarda a versão que o utilizador decidiu adiar. */
    private val prefs = PropertiesStore(FileLocator.locate("updates.properties"))

    fun checkForUpdates(manual: Boolean) {
        if (!AppUpdater.isUpdatesEnabled || updateState == UpdateState.CHECKING ||
            updateState == UpdateState.DOWNLOADING
        ) return
        // A manual check with an update already found reopens the dialog without querying again.
        if (manual && pendingUpdate != null) {
            updateDialogVisible = true
            return
        }
        updateState = UpdateState.CHECKING
        Thread(
            {
                when (val result = AppUpdater.checkForUpdate()) {
                    AppUpdater.UpdateState.Offline -> updateState = UpdateState.OFFLINE
                    AppUpdater.UpdateState.UpToDate -> updateState = UpdateState.UP_TO_DATE
                    is AppUpdater.UpdateState.Available -> {
                        pendingUpdate = result.release
                        updateState = UpdateState.AVAILABLE
                        DesktopAnalytics.logEvent(
                            "update_available",
                            "version" to result.release.version,
                            "manual" to manual,
                        )
                        // Uma versão adiada só volta a aparecer quando o pedido é manual.
                        if (manual || prefs.getString("dismissed_version") != result.release.version) {
                            updateDialogVisible = true
                        }
                    }
                }
            },
            "perfect-update-check"
        ).apply { isDaemon = true }.start()
    }

    fun dismissUpdate() {
        updateDialogVisible = false
        // FAILED returns to AVAILABLE so a later attempt can start the download again.
        if (updateState == UpdateState.FAILED) {
            updateState = UpdateState.AVAILABLE
        }
        pendingUpdate?.let { release ->
            prefs.edit { putString("dismissed_version", release.version) }
        }
    }

    /** Interrompe a transferência em curso e fecha o diálogo. */
    fun cancelUpdate() {
        // Clearing the token makes the download's cancel check return true, and the thread then
        // exits without changing state.
        updateToken = null
        updateState = UpdateState.AVAILABLE
        updateDialogVisible = false
    }

    fun installUpdate() {
        val release = pendingUpdate ?: return
        if (updateState == UpdateState.DOWNLOADING) return
        val token = Any()
        updateToken = token

        updateProgress = 0f
        updateState = UpdateState.DOWNLOADING

        DesktopAnalytics.logEvent("update_started", "version" to release.version)
        Thread(
            {
                val installer = AppUpdater.downloadRelease(release,
                    { updateProgress = it }) { updateToken !== token }
                if (updateToken !== token) return@Thread
                updateToken = null

                if (installer == null) {
                    DesktopAnalytics.logEvent("update_failed", "version" to release.version, "step" to "download")
                    updateState = UpdateState.FAILED
                    return@Thread
                }
                // Three outcomes: true means the installer started, false returns to AVAILABLE
                // with a message, and null marks the update FAILED and opens the website.
                when (AppUpdater.launchInstaller(installer)) {
                    true -> {
                        updateDialogVisible = false
                        exitRequested = true
                    }

                    false -> {
                        updateDialogVisible = false
                        updateState = UpdateState.AVAILABLE
                        statusMessage = strings.getString(738)
                    }

                    null -> {
                        DesktopAnalytics.logEvent("update_failed", "version" to release.version, "step" to "install")
                        updateState = UpdateState.FAILED
                        AppUpdater.openWebsite()
                    }
                }
            },
            "perfect-update"
        ).apply { isDaemon = true }.start()
    }

    fun shutdown() {
        // The uploads the exit flush started must end before the process does.
        runBlocking { driveManagers.values.filter { it.state.value.account != null }.forEach { it.awaitSyncIdle(30000L) } }
        DesktopAnalytics.logEvent(
            "app_exit",
            "minutes_open" to (System.currentTimeMillis() - appStartTime) / 60000L
        )
        DesktopAnalytics.flush()
    }

    // Kotlin runs property initialisers and init blocks in source order, so this block must stay
    // after `poller`, `prefs`, `appStartTime` and the token fields. Placed higher, it would reach
    // them while they are still uninitialised.
    init {
        initAnalytics()
        poller.start()
        resumePendingOrder()
        checkForUpdates(false)
    }

    enum class PurchaseState {
        LOADING, CHOOSE, UNAVAILABLE, OFFLINE, OPENING, PAYING, EXPIRED, DONE, RESTORE, RESTORING
    }

    /** O que mostrar no ecrã do código de ativação. */
    enum class UnlockState {
        IDLE, CREATING, WAITING, EXPIRED, OFFLINE, NOT_CONFIGURED
    }

    enum class UpdateState {
        IDLE, CHECKING, UP_TO_DATE, OFFLINE, AVAILABLE, DOWNLOADING, FAILED
    }
}
