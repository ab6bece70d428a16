/*
 * Holds one lambda for the welcome screen that passes string resource 581 to av.a. It is built
 * once, when the object is first used, and the same instance is reused after that.
 */
package com.zendetec.desktop.ui

import androidx.compose.b.d.W
import androidx.compose.material3.av
import com.zendetec.desktop.resources.stringResource

// Cached composable lambdas of the welcome screen.
internal object WelcomeScreenSingletons {
    val welcomeText = androidx.compose.d.d.d.a(396645305, false) { _: W, composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C118@6082L45,118@6077L51:WelcomeScreen.kt#9ss0kj")
            // The mask 0x11 gives 16 only when bit 4 is set and bit 0 is clear. For example,
            // changed = 16 skips to composer.n() instead of calling av.a.
            if (composer.a((changed and 0x11) != 16, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(396645305, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}WelcomeScreenKt.lambda$396645305.<anonymous> (WelcomeScreen.kt:118)")
                }
                av.a(stringResource(581, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function3<W, androidx.compose.d.l, Int, Unit>
}
