/*
 * Holds two lambdas for the update prompt: one passes painterResource(5) to Q.a and the other
 * passes string resource 732 to av.a. Both take only the composer and the changed bits, so they
 * are cast to Function2 and test changed with mask 3. For example, changed = 2 skips to
 * composer.n(). The object builds both once, on first use.
 */
package com.zendetec.desktop.ui

import androidx.compose.b.Q
import androidx.compose.b.d.Z
import androidx.compose.e.p_2
import androidx.compose.material3.av
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.stringResource

// Cached composable lambdas of the update prompt.
internal object UpdateUiSingletons {
    /**
     * Image resource 5 goes to Q.a with a null second argument. The value 56 goes through x.f.d
     * and is combined with p_2.b_3 by Z.c. The trailing 432 and 120 take the place of the 0, 0,
     * 131070 seen in the text calls.
     */
    val updateIcon = androidx.compose.d.d.d.a(-1772385172, false) { composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C33@1422L36,33@1416L103:UpdateUi.kt#9ss0kj")
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-1772385172, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}UpdateUiKt.lambda$-1772385172.<anonymous> (UpdateUi.kt:33)")
                }
                // 56 dp square icon
                Q.a(painterResource(5, composer, 6), null, Z.c(p_2.b_3 as p_2, androidx.compose.e.x.f.d(56)), null, null, 0.0f, null, composer, 432, 120)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function2<androidx.compose.d.l, Int, Unit>

    val updateMessage = androidx.compose.d.d.d.a(1323846859, false) { composer: androidx.compose.d.l, changed: Int ->
            androidx.compose.d.n.a(composer, "C34@1546L45,34@1541L81:UpdateUi.kt#9ss0kj")
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(1323846859, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons${'$'}UpdateUiKt.lambda$1323846859.<anonymous> (UpdateUi.kt:34)")
                }
                // The sixth argument, from androidx.compose.e.w.a.t.a.g(), is the only non-null
                // optional value, and two other arguments change with it. 196608 sits where plain
                // text calls pass 0. 131038 is 131070 minus 32, which is bit 5 and the sixth
                // argument's position.
                av.a(stringResource(732, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, androidx.compose.e.w.a.t.a.g(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 196608, 0, 131038)
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                composer.n()
            }
        } as Function2<androidx.compose.d.l, Int, Unit>
}
