/*
 * Holds nine composable lambdas for the buy screen, each built once, when the object is first
 * used, by passing a fixed integer key, false and a stateless content object to
 * androidx.compose.d.d.d.a, then cast to its function type. Seven take a W argument and pass av.a
 * a string that stringResource returns for a number, with no format arguments. codePlaceholder
 * passes av.a a fixed literal, and icon passes Q.a a painter from painterResource. Every content
 * object follows one shape: n.a with the composer, a bit test on i through composer.a, the body,
 * and composer.n() when that test fails.
 */
package com.zendetec.desktop.ui

import androidx.compose.b.Q
import androidx.compose.b.d.W
import androidx.compose.b.d.Z
import androidx.compose.d.n
import androidx.compose.e.p_2
import androidx.compose.material3.av
import com.zendetec.desktop.resources.painterResource
import com.zendetec.desktop.resources.stringResource

/** Composable lambdas of the buy screen that capture nothing, created once and shared. */
internal object BuyUiSingletons {

    /**
     * The key -1578918774 is also the first number passed to n.a inside CodePlaceholderContent;
     * every field here and its content object carry such a matching pair.
     */
    val codePlaceholder: Function2<androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(-1578918774, false, CodePlaceholderContent) as Function2<androidx.compose.d.l, Int, Unit>

    /**
     * Unlike codePlaceholder and icon, which take only the composer and an Int, each label field
     * takes a W first; the content objects never read that argument, only the composer and i.
     */
    val label636: Function3<W, androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(-2100020574, false, Label636Content) as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes av.a the string that stringResource returns for number 23; the number in each label
     * field's name matches its resource number.
     */
    val label23: Function3<W, androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(-521767335, false, Label23Content) as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Same pattern as label23, with resource number 573 through Label573Content.
     */
    val label573: Function3<W, androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(-66501432, false, Label573Content) as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Resource number 22 through Label22Content.
     */
    val label22: Function3<W, androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(1408463514, false, Label22Content) as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Resource number 646 through Label646Content.
     */
    val label646: Function3<W, androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(1863729417, false, Label646Content) as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Resource number 640 through Label640Content.
     */
    val label640: Function3<W, androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(471659843, false, Label640Content) as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Resource number 356 through Label356Content.
     */
    val label356: Function3<W, androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(662701981, false, Label356Content) as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Like codePlaceholder, this takes only the composer and an Int; its content calls
     * painterResource and Q.a instead of av.a.
     */
    val icon: Function2<androidx.compose.d.l, Int, Unit> = androidx.compose.d.d.d.a(2112314262, false, IconContent) as Function2<androidx.compose.d.l, Int, Unit>

    private object CodePlaceholderContent : Function2<androidx.compose.d.l, Int, Unit> {
        override fun invoke(composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C131@6787L22:BuyUi.kt#9ss0kj")
            // The first argument is false only when the low two bits of i equal exactly 2: i = 2
            // gives (2 and 3) = 2, so false with i and 1 = 0, while i = 3 gives true with 1, and i
            // = 0 gives true with 0.
            if (composer.a((i and 3) != 2, i and 1)) {
                // The n.a call with the key and the later n.b call sit under the same n.a() check,
                // so they run as a pair or not at all.
                if (n.a()) {
                    n.a(-1578918774, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$-1578918774.<anonymous> (BuyUi.kt:131)")
                }
                // The 6 after the composer differs from the 0 in each label object's call, where
                // the string comes from stringResource instead of a literal.
                av.a("XXXX-XXXX-XXXX", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                // Reached only when composer.a returns false, so the whole body, including both
                // keyed calls, is skipped.
                composer.n()
            }
        }
    }

    private object Label636Content : Function3<W, androidx.compose.d.l, Int, Unit> {
        override fun invoke(w: W, composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C158@8257L46,158@8252L52:BuyUi.kt#9ss0kj")
            // Mask 0x11 (17) looks at bits 0 and 4 only: i = 16 gives 16, so false; i = 17 gives
            // 17 and i = 0 gives 0, both true; bits 1 to 3 never change the result.
            if (composer.a((i and 0x11) != 16, i and 1)) {
                if (n.a()) {
                    n.a(-2100020574, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$-2100020574.<anonymous> (BuyUi.kt:158)")
                }
                // stringResource runs inside the guarded body, so it is called only when
                // composer.a returned true; arrayOf() passes no format arguments.
                av.a(stringResource(636, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }

    private object Label23Content : Function3<W, androidx.compose.d.l, Int, Unit> {
        override fun invoke(w: W, composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C159@8387L31,159@8382L37:BuyUi.kt#9ss0kj")
            if (composer.a((i and 0x11) != 16, i and 1)) {
                if (n.a()) {
                    n.a(-521767335, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$-521767335.<anonymous> (BuyUi.kt:159)")
                }
                av.a(stringResource(23, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }

    private object Label573Content : Function3<W, androidx.compose.d.l, Int, Unit> {
        override fun invoke(w: W, composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C147@7606L42,147@7601L48:BuyUi.kt#9ss0kj")
            if (composer.a((i and 0x11) != 16, i and 1)) {
                if (n.a()) {
                    n.a(-66501432, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$-66501432.<anonymous> (BuyUi.kt:147)")
                }
                av.a(stringResource(573, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }

    private object Label22Content : Function3<W, androidx.compose.d.l, Int, Unit> {
        override fun invoke(w: W, composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C160@8504L29,160@8499L35:BuyUi.kt#9ss0kj")
            if (composer.a((i and 0x11) != 16, i and 1)) {
                if (n.a()) {
                    n.a(1408463514, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$1408463514.<anonymous> (BuyUi.kt:160)")
                }
                av.a(stringResource(22, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }

    private object Label646Content : Function3<W, androidx.compose.d.l, Int, Unit> {
        override fun invoke(w: W, composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C149@7796L47,149@7791L53:BuyUi.kt#9ss0kj")
            if (composer.a((i and 0x11) != 16, i and 1)) {
                if (n.a()) {
                    n.a(1863729417, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$1863729417.<anonymous> (BuyUi.kt:149)")
                }
                av.a(stringResource(646, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }

    private object Label640Content : Function3<W, androidx.compose.d.l, Int, Unit> {
        override fun invoke(w: W, composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C105@5236L43,105@5231L49:BuyUi.kt#9ss0kj")
            if (composer.a((i and 0x11) != 16, i and 1)) {
                if (n.a()) {
                    n.a(471659843, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$471659843.<anonymous> (BuyUi.kt:105)")
                }
                av.a(stringResource(640, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }

    private object Label356Content : Function3<W, androidx.compose.d.l, Int, Unit> {
        override fun invoke(w: W, composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C151@7977L30,151@7972L36:BuyUi.kt#9ss0kj")
            if (composer.a((i and 0x11) != 16, i and 1)) {
                if (n.a()) {
                    n.a(662701981, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$662701981.<anonymous> (BuyUi.kt:151)")
                }
                av.a(stringResource(356, arrayOf<Any>(), composer, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }

    private object IconContent : Function2<androidx.compose.d.l, Int, Unit> {
        override fun invoke(composer: androidx.compose.d.l, i: Int) {
            n.a(composer, "C64@2807L36,64@2801L103:BuyUi.kt#9ss0kj")
            // Mask 3 is the one every Function2 content object here uses; the objects that take a
            // W use 0x11.
            if (composer.a((i and 3) != 2, i and 1)) {
                if (n.a()) {
                    n.a(2112314262, i, -1, "com.zendetec.desktop.ui.ComposableSingletons\$BuyUiKt.lambda\$2112314262.<anonymous> (BuyUi.kt:64)")
                }
                // Image number 5 is fetched inside the guarded body, on the same condition as
                // stringResource in the label objects.
                val painter = painterResource(5, composer, 6)
                val modifier: p_2 = p_2.b_3
                // 48 dp square image
                Q.a(painter, null, Z.c(modifier, androidx.compose.e.x.f.d(48)), null, null, 0.0f, null, composer, 432, 120)
                if (n.a()) {
                    n.b()
                }
            } else {
                composer.n()
            }
        }
    }
}
