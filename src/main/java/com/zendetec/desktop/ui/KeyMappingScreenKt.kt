package com.zendetec.desktop.ui

import androidx.compose.b.aq
import androidx.compose.b.d.U
import androidx.compose.b.d.X
import androidx.compose.b.d.Z
import androidx.compose.b.d.ab
import androidx.compose.d.K
import androidx.compose.d.L
import androidx.compose.d.P
import androidx.compose.d.aJ
import androidx.compose.d.aW
import androidx.compose.d.bF
import androidx.compose.d.h
import androidx.compose.d.l
import androidx.compose.d.n
import androidx.compose.e.e
import androidx.compose.e.m
import androidx.compose.e.p
import androidx.compose.e.w.W
import androidx.compose.e.x.f
import androidx.compose.material3.av
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.InputSection
import com.zendetec.desktop.KeyBinding
import com.zendetec.desktop.KeyBindings
import com.zendetec.desktop.resources.stringResource
import java.util.Locale

/**
 * Composable screen that lists every KeyBinding grouped by InputSection, shows the key codes
 * mapped to each action, and lets the user start a capture, clear an action's keys or reset all
 * keys. The changed bitmask carries two bits per parameter: bits 1-2 for controller, bits 4-5 for
 * onBack.
 */
fun KeyMappingScreen(controller: EmulatorController, onBack: () -> Unit, composer: l, changed: Int) {
    val changed2 = composer.c(-84136933)
    n.a(
        changed2,
        "C(KeyMappingScreen)P(1)40@1800L40,40@1777L63,43@1900L21,42@1846L4328:KeyMappingScreen.kt#9ss0kj"
    )
    var dirty = changed
    // When the caller has not already settled the controller's stability, compare it with the slot
    // table: 4 marks it changed, 2 marks it unchanged.
    if ((changed and 6) == 0) {
        dirty = dirty or if (changed2.c(controller)) 4 else 2
    }
    // Same two-bit test for onBack in the next slot, giving 32 for changed and 16 for unchanged.
    if ((changed and 0x30) == 0) {
        dirty = dirty or if (changed2.c(onBack)) 32 else 16
    }
    // Skip the body only when onBack is known unchanged (0x10 in the 0x13 mask, giving 18 with the
    // 2 bit) and controller unchanged; otherwise recompose.
    if (changed2.a((dirty and 0x13) != 18, dirty and 1)) {
        if (n.a()) {
            n.a(-84136933, dirty, -1, "com.zendetec.desktop.ui.KeyMappingScreen (KeyMappingScreen.kt:37)")
        }
        // Both values are read once per composition and passed down to every section card, so the
        // rows see one consistent snapshot.
        val keyBindings = controller.keyBindings
        val pressedAction = controller.pressedAction
        n.a(changed2, 748791107, "CC(remember):KeyMappingScreen.kt#9igjgp")
        // The dispose effect is rebuilt only when the controller instance changes; otherwise the
        // remembered lambda is reused so the effect keeps its key.
        val effectInvalid = changed2.c(controller)
        val rememberedValue = changed2.s()
        val disposeEffect: Any?
        if (!effectInvalid && rememberedValue != l.a.a()) {
            disposeEffect = rememberedValue
        } else {
            // Leaving the screen cancels a pending key capture
            val effect: (L) -> K = { _ ->
                object : K {
                    override fun a() {
                        controller.selectAction(null)
                    }
                }
            }
            changed2.a(effect)
            disposeEffect = effect
        }
        @Suppress("UNCHECKED_CAST")
        val onDispose = disposeEffect as (L) -> K
        n.a(changed2)
        // Keyed on Unit, so the effect registers once for the screen's lifetime and its dispose
        // runs only when the screen leaves composition.
        P.a(Unit, onDispose, changed2, 6)
        // Vertical scroll over the full width, so a long binding list stays reachable on short
        // windows.
        val scrollModifier = aq.a(Z.c(p.b, 0.0f, 1, null), aq.a(0, changed2, 0, 1), false, null, false, 14, null)
        val screenModifier = androidx.compose.b.d.K.a(scrollModifier, f.d(24))
        val horizontalAlignment = e.a.n()
        n.a(changed2, 1341605231, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
        val screenPolicy = androidx.compose.b.d.n.a(androidx.compose.b.d.a.a.c(), horizontalAlignment, changed2, 48)
        n.a(changed2, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
        val screenKeyHash = h.c(changed2, 0)
        val screenLocals = changed2.t()
        val screenMaterialized = m.a(changed2, screenModifier)
        val screenFactory = androidx.compose.e.n.h.a.a()
        n.a(changed2, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
        if (changed2.a() !is androidx.compose.d.d) {
            h.a()
        }
        changed2.o()
        if (changed2.b()) {
            changed2.a(screenFactory)
        } else {
            changed2.p()
        }
        val screenUpdater = bF.c(changed2)
        bF.a(screenUpdater, screenPolicy, androidx.compose.e.n.h.a.e())
        bF.a(screenUpdater, screenLocals, androidx.compose.e.n.h.a.d())
        val screenSetKeyHash = androidx.compose.e.n.h.a.f()
        // The composite key hash is written again only on first insert or when it differs, which
        // avoids a redundant node update on every recomposition.
        if (screenUpdater.b() || screenUpdater.s() != screenKeyHash) {
            screenUpdater.a(screenKeyHash as Any)
            screenUpdater.a(screenKeyHash as Any, screenSetKeyHash)
        }
        bF.a(screenUpdater, screenMaterialized, androidx.compose.e.n.h.a.c())
        n.a(changed2, 2093002350, "C89@4556L9:Column.kt#2w3rfo")
        n.a(changed2, -444167912, "C46@2014L4154:KeyMappingScreen.kt#9ss0kj")
        // Content is capped at 760 dp wide and centered by the outer column, so rows do not
        // stretch across wide windows.
        val contentModifier = Z.a(Z.a(p.b, 0.0f, f.d(760), 1, null), 0.0f, 1, null)
        n.a(changed2, 1341605231, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
        val contentPolicy = androidx.compose.b.d.n.a(androidx.compose.b.d.a.a.c(), e.a.m(), changed2, 0)
        n.a(changed2, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
        val contentKeyHash = h.c(changed2, 0)
        val contentLocals = changed2.t()
        val contentMaterialized = m.a(changed2, contentModifier)
        val contentFactory = androidx.compose.e.n.h.a.a()
        n.a(changed2, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
        if (changed2.a() !is androidx.compose.d.d) {
            h.a()
        }
        changed2.o()
        if (changed2.b()) {
            changed2.a(contentFactory)
        } else {
            changed2.p()
        }
        val contentUpdater = bF.c(changed2)
        bF.a(contentUpdater, contentPolicy, androidx.compose.e.n.h.a.e())
        bF.a(contentUpdater, contentLocals, androidx.compose.e.n.h.a.d())
        val contentSetKeyHash = androidx.compose.e.n.h.a.f()
        if (contentUpdater.b() || contentUpdater.s() != contentKeyHash) {
            contentUpdater.a(contentKeyHash as Any)
            contentUpdater.a(contentKeyHash as Any, contentSetKeyHash)
        }
        bF.a(contentUpdater, contentMaterialized, androidx.compose.e.n.h.a.c())
        n.a(changed2, 2093002350, "C89@4556L9:Column.kt#2w3rfo")
        n.a(
            changed2,
            500903792,
            "C47@2082L68,48@2163L30,49@2211L35,49@2270L10,49@2206L120,50@2339L29,51@2386L41,51@2446L6,51@2381L78,61@2954L30,106@5848L30,107@5896L42,107@5957L6,107@5993L10,107@5891L123,108@6027L30,109@6095L16,109@6070L88:KeyMappingScreen.kt#9ss0kj"
        )
        // The onBack bits are shifted down by 3 so they line up with the first parameter slot of
        // the back button.
        androidx.compose.material3.g.c(
            onBack, null, false, null, null, null, null, null, null,
            ComposableSingletons.backButtonContent, changed2, 0x30000000 or (0xe and (dirty shr 3)), 510
        )
        ab.a(Z.b(p.b, f.d(24)), changed2, 6)
        val stringResource = stringResource(381, arrayOf(), changed2, 6)
        val titleStyle: W = androidx.compose.material3.D.a.b(changed2, androidx.compose.material3.D.b).e()
        av.a(
            stringResource, null, 0L, 0L, null, androidx.compose.e.w.a.t.a.g(), null, 0L, null, null, 0L, 0, false,
            0, 0, null, titleStyle, changed2, 196608, 0, 65502
        )
        ab.a(Z.b(p.b, f.d(6)), changed2, 6)
        av.a(
            stringResource(552, arrayOf(), changed2, 6), null, AppTheme.getColors(changed2, 6).mutedText, 0L, null,
            null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, changed2, 0, 0, 131066
        )
        // The gamepad status line appears only when gamepad input is enabled. Each branch gets its
        // own group key so that switching state does not reuse the wrong slots.
        if (controller.isGamepadEnabled) {
            changed2.b(501205762)
            n.a(changed2, "53@2518L29,58@2889L10,55@2604L323")
            ab.a(Z.b(p.b, f.d(4)), changed2, 6)
            val gamepadName = controller.gamepadName
            val gamepadStatus: String
            // With a connected gamepad the name is formatted into the string; with none a fixed
            // string is shown instead.
            if (gamepadName != null) {
                changed2.b(293266911)
                n.a(changed2, "56@2647L56")
                gamepadStatus = stringResource(60, arrayOf<Any>(gamepadName), changed2, 6)
                changed2.h()
            } else {
                changed2.b(293268879)
                n.a(changed2, "56@2709L40")
                gamepadStatus = stringResource(379, arrayOf(), changed2, 6)
                changed2.h()
            }
            val statusColor: Long
            // The accent color marks a connected gamepad and the muted color marks none, matching
            // the text chosen above.
            if (gamepadName != null) {
                changed2.b(293272141)
                n.a(changed2, "57@2805L6")
                statusColor = AppTheme.getColors(changed2, 6).accent
                changed2.h()
            } else {
                changed2.b(293273036)
                n.a(changed2, "57@2833L6")
                statusColor = AppTheme.getColors(changed2, 6).mutedText
                changed2.h()
            }
            av.a(
                gamepadStatus, null, statusColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                androidx.compose.material3.D.a.b(changed2, androidx.compose.material3.D.b).l(), changed2, 0, 0, 65530
            )
            changed2.h()
        } else {
            changed2.b(498711099)
            changed2.h()
        }
        ab.a(Z.b(p.b, f.d(20)), changed2, 6)
        changed2.b(293281513)
        n.a(
            changed2,
            "*65@3157L27,67@3330L10,68@3390L6,64@3131L344,71@3556L6,71@3519L52,71@3573L2201,71@3492L2282,104@5791L30"
        )
        // One card per InputSection in declaration order. A section with no bindings still gets a
        // title and an empty card.
        for (section in InputSection.entries) {
            // Filtering keeps declaration order inside the section, so the rows keep a stable
            // order across recompositions.
            val sectionBindings = KeyBinding.entries.filter { it.section == section }
            // Locale.ROOT keeps upper-casing independent of the user's locale; a Turkish "i" is
            // one example where locale-aware casing would differ.
            val sectionTitle = stringResource(section.title, arrayOf(), changed2, 0).uppercase(Locale.ROOT)
            val sectionTitleModifier = androidx.compose.b.d.K.a(p.b, f.d(4), f.d(8), 0.0f, f.d(8), 4, null)
            val sectionStyle: W = androidx.compose.material3.D.a.b(changed2, androidx.compose.material3.D.b).m()
            av.a(
                sectionTitle, sectionTitleModifier, AppTheme.getColors(changed2, 6).accent, 0L, null,
                androidx.compose.e.w.a.t.a.f(), null, 0L, null, null, 0L, 0, false, 0, 0, null, sectionStyle,
                changed2, 196656, 0, 65496
            )
            // Each iteration captures its own sectionBindings, so every card renders only its own
            // section.
            val sectionContent: (androidx.compose.b.d.p, l, Int) -> Unit = { cardScope, cardComposer, cardChanged ->
                KeyMappingList(
                    sectionBindings, keyBindings, pressedAction, controller, cardScope, cardComposer, cardChanged
                )
            }
            @Suppress("UNCHECKED_CAST")
            androidx.compose.material3.k.a(
                null,
                null,
                androidx.compose.material3.i.a.a(
                    AppTheme.getColors(changed2, 6).cardBackground, 0L, 0L, 0L, changed2,
                    androidx.compose.material3.i.b shl 12, 14
                ),
                null,
                null,
                androidx.compose.d.d.d.a(-1231615989, true, sectionContent, changed2, 54)
                    as Function3<androidx.compose.b.d.p, l, Int, Unit>,
                changed2,
                196608,
                27
            )
            ab.a(Z.b(p.b, f.d(12)), changed2, 6)
        }
        changed2.h()
        ab.a(Z.b(p.b, f.d(12)), changed2, 6)
        av.a(
            stringResource(547, arrayOf(), changed2, 6), null, AppTheme.getColors(changed2, 6).mutedText, 0L, null,
            null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            androidx.compose.material3.D.a.b(changed2, androidx.compose.material3.D.b).l(), changed2, 0, 0, 65530
        )
        ab.a(Z.b(p.b, f.d(16)), changed2, 6)
        n.a(changed2, 293377207, "CC(remember):KeyMappingScreen.kt#9igjgp")
        // The reset handler is remembered per controller instance, so the button gets the same
        // lambda across recompositions.
        val resetInvalid = changed2.c(controller)
        val rememberedReset = changed2.s()
        val onReset: Any?
        if (!resetInvalid && rememberedReset != l.a.a()) {
            onReset = rememberedReset
        } else {
            // A bound reference to controller.resetKeys, so the button calls the current
            // controller directly.
            val reference = controller::resetKeys
            changed2.a(reference as Any)
            onReset = reference
        }
        n.a(changed2)
        @Suppress("UNCHECKED_CAST")
        androidx.compose.material3.g.b(
            onReset as () -> Unit, null, false, null, null, null, null, null, null,
            ComposableSingletons.resetButtonContent, changed2, 805306368, 510
        )
        n.a(changed2)
        n.a(changed2)
        changed2.q()
        n.a(changed2)
        n.a(changed2)
        n.a(changed2)
        n.a(changed2)
        n.a(changed2)
        changed2.q()
        n.a(changed2)
        n.a(changed2)
        n.a(changed2)
        if (n.a()) {
            n.b()
        }
    } else {
        changed2.n()
    }
    // Recompose with changed | 1 to force the body to re-run when this scope is invalidated on its
    // own.
    val nextScope: aW? = changed2.l()
    if (nextScope != null) {
        nextScope.a { container, _ ->
            KeyMappingScreen(controller, onBack, container, aJ.a(changed or 1))
        }
    }
}

/**
 * Body of one section card. It draws a row per binding with its label, the mapped keys or capture
 * state, an optional clear button and a divider between rows.
 */
private fun KeyMappingList(
    bindings: List<KeyBinding>,
    keyBindings: Map<Int, KeyBinding>,
    pressedAction: KeyBinding?,
    controller: EmulatorController,
    scope: androidx.compose.b.d.p,
    composer: l,
    changed: Int
) {
    n.a(composer, "C72@3595L2161:KeyMappingScreen.kt#9ss0kj")
    // Only bit 0x10 of the scope argument matters here; 16 means it is unchanged and the body may
    // be skipped.
    if (composer.a((changed and 0x11) != 16, changed and 1)) {
        if (n.a()) {
            n.a(
                -1231615989,
                changed,
                -1,
                "com.zendetec.desktop.ui.KeyMappingScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (KeyMappingScreen.kt:72)"
            )
        }
        val listModifier = Z.a(p.b, 0.0f, 1, null)
        n.a(composer, 1341605231, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
        val listPolicy = androidx.compose.b.d.n.a(androidx.compose.b.d.a.a.c(), e.a.m(), composer, 0)
        n.a(composer, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
        val listKeyHash = h.c(composer, 0)
        val listLocals = composer.t()
        val listMaterialized = m.a(composer, listModifier)
        val listFactory = androidx.compose.e.n.h.a.a()
        n.a(composer, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
        if (composer.a() !is androidx.compose.d.d) {
            h.a()
        }
        composer.o()
        if (composer.b()) {
            composer.a(listFactory)
        } else {
            composer.p()
        }
        val listUpdater = bF.c(composer)
        bF.a(listUpdater, listPolicy, androidx.compose.e.n.h.a.e())
        bF.a(listUpdater, listLocals, androidx.compose.e.n.h.a.d())
        val listSetKeyHash = androidx.compose.e.n.h.a.f()
        if (listUpdater.b() || listUpdater.s() != listKeyHash) {
            listUpdater.a(listKeyHash as Any)
            listUpdater.a(listKeyHash as Any, listSetKeyHash)
        }
        bF.a(listUpdater, listMaterialized, androidx.compose.e.n.h.a.c())
        n.a(composer, 2093002350, "C89@4556L9:Column.kt#2w3rfo")
        n.a(composer, -349753183, "C:KeyMappingScreen.kt#9ss0kj")
        composer.b(-1258208102)
        n.a(composer, "*80@4157L55,76@3880L1718")
        for ((index, key) in bindings.withIndex()) {
            // This is a reverse lookup from key code to binding, so an action mapped to several
            // keys lists them all. Sorting fixes the order: codes 65 and 32 show as 32 then 65. No
            // match gives an empty list.
            val keys = keyBindings.filterValues { it == key }.keys.sorted()
            // Only the action currently being captured is highlighted; a null pressedAction
            // highlights nothing.
            val isPressed = pressedAction == key
            val rowBase = Z.a(p.b, 0.0f, 1, null)
            val rowColor: Long
            if (isPressed) {
                composer.b(-1856463621)
                n.a(composer, "79@4052L6")
                // The highlight is the accent color at 14% alpha, so the text stays readable on
                // top of it.
                rowColor = androidx.compose.e.h.m.a(
                    AppTheme.getColors(composer, 6).accent, 0.14f, 0.0f, 0.0f, 0.0f, 14, null
                )
                composer.h()
            } else {
                composer.b(-1856462637)
                composer.h()
                rowColor = androidx.compose.e.h.m.a.e()
            }
            val rowBackground = androidx.compose.b.e.a(rowBase, rowColor, null, 2, null)
            n.a(composer, -1856460673, "CC(remember):KeyMappingScreen.kt#9igjgp")
            // The click lambda is rebuilt when the controller, the pressed state or the binding
            // changes, because it captures all three.
            val clickInvalid = composer.c(controller) or composer.b(isPressed) or composer.d(key.ordinal)
            val rememberedClick = composer.s()
            val onRowClick: Any?
            if (!clickInvalid && rememberedClick != l.a.a()) {
                onRowClick = rememberedClick
            } else {
                // Clicking the action being captured cancels the capture
                val toggle: () -> Unit = { controller.selectAction(if (isPressed) null else key) }
                composer.a(toggle as Any)
                onRowClick = toggle
            }
            n.a(composer)
            @Suppress("UNCHECKED_CAST")
            val clickableRow = androidx.compose.b.q.a(rowBackground, false, null, null, onRowClick as () -> Unit, 7, null)
            // The right padding of 6 is smaller than the left padding of 18, which leaves room for
            // the trailing clear button.
            val rowModifier = androidx.compose.b.d.K.a(clickableRow, f.d(18), f.d(10), f.d(6), f.d(10))
            val verticalAlignment = e.a.k()
            n.a(composer, 844473419, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
            val rowPolicy = U.a(androidx.compose.b.d.a.a.a(), verticalAlignment, composer, 48)
            n.a(composer, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val rowKeyHash = h.c(composer, 0)
            val rowLocals = composer.t()
            val rowMaterialized = m.a(composer, rowModifier)
            val rowFactory = androidx.compose.e.n.h.a.a()
            n.a(composer, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            if (composer.a() !is androidx.compose.d.d) {
                h.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(rowFactory)
            } else {
                composer.p()
            }
            val rowUpdater = bF.c(composer)
            bF.a(rowUpdater, rowPolicy, androidx.compose.e.n.h.a.e())
            bF.a(rowUpdater, rowLocals, androidx.compose.e.n.h.a.d())
            val rowSetKeyHash = androidx.compose.e.n.h.a.f()
            if (rowUpdater.b() || rowUpdater.s() != rowKeyHash) {
                rowUpdater.a(rowKeyHash as Any)
                rowUpdater.a(rowKeyHash as Any, rowSetKeyHash)
            }
            bF.a(rowUpdater, rowMaterialized, androidx.compose.e.n.h.a.c())
            n.a(composer, 1456264949, "C101@5232L9:Row.kt#2w3rfo")
            n.a(composer, 839563881, "C84@4458L840:KeyMappingScreen.kt#9ss0kj")
            // A weight of 1 lets the label column take the space left over, so the clear button
            // stays at the row's end.
            val labelWeight = androidx.compose.b.d.W.a(X.a, p.b, 1.0f, false, 2, null)
            n.a(composer, 1341605231, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
            val labelPolicy = androidx.compose.b.d.n.a(androidx.compose.b.d.a.a.c(), e.a.m(), composer, 0)
            n.a(composer, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
            val labelKeyHash = h.c(composer, 0)
            val labelLocals = composer.t()
            val labelMaterialized = m.a(composer, labelWeight)
            val labelFactory = androidx.compose.e.n.h.a.a()
            n.a(composer, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
            if (composer.a() !is androidx.compose.d.d) {
                h.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(labelFactory)
            } else {
                composer.p()
            }
            val labelUpdater = bF.c(composer)
            bF.a(labelUpdater, labelPolicy, androidx.compose.e.n.h.a.e())
            bF.a(labelUpdater, labelLocals, androidx.compose.e.n.h.a.d())
            val labelSetKeyHash = androidx.compose.e.n.h.a.f()
            if (labelUpdater.b() || labelUpdater.s() != labelKeyHash) {
                labelUpdater.a(labelKeyHash as Any)
                labelUpdater.a(labelKeyHash as Any, labelSetKeyHash)
            }
            bF.a(labelUpdater, labelMaterialized, androidx.compose.e.n.h.a.c())
            n.a(composer, 2093002350, "C89@4556L9:Column.kt#2w3rfo")
            n.a(composer, 609224337, "C85@4529L28,85@4524L66,93@5205L10,86@4627L637:KeyMappingScreen.kt#9ss0kj")
            av.a(
                stringResource(key.label, arrayOf(), composer, 0), null, 0L, 0L, null,
                androidx.compose.e.w.a.t.a.e(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                196608, 0, 131038
            )
            val text: String
            // Precedence: the capture prompt comes first, then the unbound text when keys is
            // empty, then the joined key names.
            if (isPressed) {
                composer.b(158205909)
                n.a(composer, "88@4739L39")
                text = stringResource(382, arrayOf(), composer, 6)
                composer.h()
            } else if (keys.isEmpty()) {
                composer.b(158209168)
                n.a(composer, "89@4841L34")
                text = stringResource(383, arrayOf(), composer, 6)
                composer.h()
            } else {
                composer.b(158212128)
                n.a(composer, "90@4952L31")
                n.a(composer, 158212717, "CC(remember):KeyMappingScreen.kt#9igjgp")
                val rememberedFormatter = composer.s()
                val formatter: Any?
                if (rememberedFormatter == l.a.a()) {
                    val keyLabel: (Int) -> CharSequence = { code -> KeyBindings.keyLabel(code) }
                    composer.a(keyLabel)
                    formatter = keyLabel
                } else {
                    formatter = rememberedFormatter
                }
                n.a(composer)
                @Suppress("UNCHECKED_CAST")
                text = keys.joinToString(", ", transform = formatter as (Int) -> CharSequence)
                composer.h()
            }
            val textColor: Long
            if (isPressed) {
                composer.b(158217684)
                n.a(composer, "92@5101L6")
                textColor = AppTheme.getColors(composer, 6).accent
                composer.h()
            } else {
                composer.b(158218579)
                n.a(composer, "92@5129L6")
                textColor = AppTheme.getColors(composer, 6).mutedText
                composer.h()
            }
            av.a(
                text, null, textColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                androidx.compose.material3.D.a.b(composer, androidx.compose.material3.D.b).k(), composer, 0, 0, 65530
            )
            n.a(composer)
            n.a(composer)
            composer.q()
            n.a(composer)
            n.a(composer)
            n.a(composer)
            // The clear button is shown only when there is something to clear and no capture is in
            // progress on this row.
            if (keys.isNotEmpty() && !isPressed) {
                composer.b(840440312)
                n.a(composer, "97@5429L26,97@5408L126")
                n.a(composer, 304207358, "CC(remember):KeyMappingScreen.kt#9igjgp")
                // The clear lambda captures controller and key, so a change in either invalidates
                // it.
                val clearInvalid = composer.c(controller) or composer.d(key.ordinal)
                val rememberedClear = composer.s()
                val onClear: Any?
                if (!clearInvalid && rememberedClear != l.a.a()) {
                    onClear = rememberedClear
                } else {
                    val clear: () -> Unit = { controller.unbindAction(key) }
                    composer.a(clear as Any)
                    onClear = clear
                }
                n.a(composer)
                @Suppress("UNCHECKED_CAST")
                androidx.compose.material3.g.c(
                    onClear as () -> Unit, null, false, null, null, null, null, null, null,
                    ComposableSingletons.clearButtonContent, composer, 805306368, 510
                )
                composer.h()
            } else {
                composer.b(835106142)
                composer.h()
            }
            n.a(composer)
            n.a(composer)
            composer.q()
            n.a(composer)
            n.a(composer)
            n.a(composer)
            // A divider goes between rows but not after the last one. A list of three rows gets
            // dividers after indices 0 and 1.
            if (index < bindings.lastIndex) {
                composer.b(-1856412646)
                n.a(composer, "100@5693L6,100@5658L50")
                androidx.compose.material3.w.a(null, 0.0f, AppTheme.getColors(composer, 6).divider, composer, 0, 3)
                composer.h()
            } else {
                composer.b(-1719832454)
                composer.h()
            }
        }
        composer.h()
        n.a(composer)
        n.a(composer)
        composer.q()
        n.a(composer)
        n.a(composer)
        n.a(composer)
        if (n.a()) {
            n.b()
        }
    } else {
        composer.n()
    }
}
