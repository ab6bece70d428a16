/*
 * Holds three lambdas for the key mapping screen, each built by androidx.compose.d.d.d.a and each
 * handing one string resource to av.a. As vals of a Kotlin object, they are built once, when the
 * object is first used, and the same instances are returned after that. Every lambda runs its
 * steps in one order: a call to n.a with a position string, a check on the changed bits, then
 * either av.a (bracketed by guarded n.a and n.b calls) or composer.n().
 */
package com.zendetec.desktop.ui

import androidx.compose.b.d.W
import androidx.compose.material3.av
import com.zendetec.desktop.resources.stringResource

// Cached composable lambdas of the key mapping screen.
internal object KeyMappingScreenSingletons {
    /**
     * The key -1773129212 passed to d.a here is repeated as the first argument of the guarded n.a
     * call inside. Every field in these objects passes false as the second argument. The W
     * parameter is ignored.
     */
    val titleText = androidx.compose.d.d.d.a(-1773129212, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C47@2118L29,47@2113L35:KeyMappingScreen.kt#9ss0kj")
            // The mask 0x11 keeps bits 0 and 4, so the condition is false only when bit 4 is set
            // and bit 0 is clear. For changed = 0x12 the mask gives 0x10 = 16, so control goes to
            // composer.n(). For changed = 0x11 it gives 17, so av.a is called.
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                // The start call is guarded here, and the n.b() call below is guarded by a second,
                // separate call to n.a(), not by a saved result.
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1773129212, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}KeyMappingScreenKt.lambda$-1773129212.<anonymous> (KeyMappingScreen.kt:47)")
                }
                // Resource 22 is also used by ProUiSingletons.closeText, so both pass the same
                // string to av.a. The last argument, 131070, is the value used by every call that
                // leaves its optional arguments null or zero.
                av.a(stringResource(22, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    val subtitleText = androidx.compose.d.d.d.a(1880773356, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C97@5464L35,97@5518L6,97@5459L73:KeyMappingScreen.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(1880773356, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}KeyMappingScreenKt.lambda$1880773356.<anonymous> (KeyMappingScreen.kt:97)")
                }
                // Unlike the title and footer, the third argument here is
                // AppTheme.colors(composer, 6).h(), and the last argument is 131066 instead of
                // 131070. The two differ only by 4, which is bit 2 and the position of that third
                // argument.
                av.a(stringResource(384, arrayOf<Any>(), composer, 6), null, AppTheme.colors(composer, 6).h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Same shape as titleText, with resource 385 and its own key. It has no color argument, so its
     * last argument stays 131070.
     */
    val footerText = androidx.compose.d.d.d.a(-1701510919, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C109@6120L35,109@6115L41:KeyMappingScreen.kt#9ss0kj")
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1701510919, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}KeyMappingScreenKt.lambda$-1701510919.<anonymous> (KeyMappingScreen.kt:109)")
                }
                av.a(stringResource(385, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>
}
