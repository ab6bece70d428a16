/*
 * Holds nine lambdas for the Pro dialogs, each giving av.a either a string resource or a literal
 * label. Seven take a W parameter they ignore, plus the composer and the changed bits. priceText
 * and priceCountText take only the composer and the changed bits, are cast to Function2, and test
 * changed with mask 3 instead of 0x11. Each lambda calls n.a with a position string, checks the
 * changed bits, then calls av.a between guarded n.a and n.b calls, or calls composer.n() when the
 * check fails. The object builds all nine once, on first use.
 */
package com.zendetec.desktop.ui

import androidx.compose.b.d.W
import androidx.compose.material3.av
import com.zendetec.desktop.resources.stringResource

// Cached composable lambdas of the Pro dialogs.
internal object ProUiSingletons {
    /**
     * headerText and descriptionText differ only in key, position string and resource id (160
     * versus 500). The call shape and the 131070 last argument are the same in both.
     */
    val headerText = androidx.compose.d.d.d.a(-424228342, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C156@6866L39,156@6861L45:ProUi.kt#9ss0kj")
            // The mask 0x11 gives 16 only when bit 4 is set and bit 0 is clear, as with changed =
            // 16. That case skips av.a.
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-424228342, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$-424228342.<anonymous> (ProUi.kt:156)")
                }
                av.a(stringResource(160, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                // This branch is reached only when the check fails. av.a is not called and no n.a
                // or n.b calls are made here.
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    val descriptionText = androidx.compose.d.d.d.a(-1480959544, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C157@6997L37,157@6992L43:ProUi.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1480959544, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$-1480959544.<anonymous> (ProUi.kt:157)")
                }
                av.a(stringResource(500, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * This lambda takes two parameters, so it is cast to Function2 and has no W argument to
     * ignore. Because its parameter list is shorter, its check uses mask 3.
     */
    val priceText = androidx.compose.d.d.d.a(-1421720413, false) { composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C154@6660L36,154@6655L42:ProUi.kt#9ss0kj")
            // The mask 3 keeps bits 0 and 1, and equals 2 only when bit 1 is set and bit 0 is
            // clear. changed = 2 goes to composer.n(), while changed = 0 or 3 calls av.a.
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1421720413, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$-1421720413.<anonymous> (ProUi.kt:154)")
                }
                av.a(stringResource(495, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function2<androidx.compose.d.l, Int, Unit>

    /**
     * Shares priceText's two-parameter shape and its mask 3 check. It differs in key, in resource
     * 497, and in a non-empty argument array.
     */
    val priceCountText = androidx.compose.d.d.d.a(-1950086014, false) { composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C155@6723L68,155@6718L74:ProUi.kt#9ss0kj")
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1950086014, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$-1950086014.<anonymous> (ProUi.kt:155)")
                }
                // The array holds the single value 3, passed to stringResource with resource 497.
                // It is the only non-empty argument array in these objects, so this lookup is the
                // only one that receives an extra value.
                av.a(stringResource(497, arrayOf<Any>(3), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function2<androidx.compose.d.l, Int, Unit>

    val okText = androidx.compose.d.d.d.a(913584196, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C203@9785L10:ProUi.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(913584196, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$913584196.<anonymous> (ProUi.kt:203)")
                }
                // The label is the literal "OK" rather than a stringResource lookup. The argument
                // after composer is 6 here, where the resource-based calls pass 0.
                av.a("OK", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    val restoreText = androidx.compose.d.d.d.a(-1036608023, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C206@10123L45,206@10118L51:ProUi.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1036608023, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$-1036608023.<anonymous> (ProUi.kt:206)")
                }
                // restoreText, manageText and cancelText follow headerText's pattern exactly, with
                // resources 571, 573 and 566. Each passes an empty argument array, so each string
                // depends only on its id.
                av.a(stringResource(571, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    val manageText = androidx.compose.d.d.d.a(893622826, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C207@10271L42,207@10266L48:ProUi.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(893622826, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$893622826.<anonymous> (ProUi.kt:207)")
                }
                av.a(stringResource(573, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    val cancelText = androidx.compose.d.d.d.a(-42098620, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C213@10531L45,213@10526L51:ProUi.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-42098620, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$-42098620.<anonymous> (ProUi.kt:213)")
                }
                av.a(stringResource(566, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * closeText has the same shape as the other button labels, with its own key -1765181605.
     */
    val closeText = androidx.compose.d.d.d.a(-1765181605, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C214@10650L29,214@10645L35:ProUi.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1765181605, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}ProUiKt.lambda$-1765181605.<anonymous> (ProUi.kt:214)")
                }
                // Resource 22 is the same id used by KeyMappingScreenSingletons.titleText, so this
                // label and that title receive the same string.
                av.a(stringResource(22, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>
}
