/*
 * Holds a set of ready-made composable lambdas, each stored in a property of one object and shared
 * by every caller that reads it. Each lambda has the same shape. It records a trace label, then
 * decides through composer.a, using bits of its changed argument, whether to run its body or call
 * composer.n() instead. The body is wrapped in a trace pair guarded by n.a(). Eleven of the
 * fourteen lambdas pass one string to av.a; the string is either a literal or a stringResource
 * lookup at a fixed index. Two lambdas have empty bodies. progressRow builds a row node step by
 * step around P.a, ab.a and av.a.
 */
package com.zendetec.desktop.ui

import androidx.compose.b.d.K
import androidx.compose.b.d.U
import androidx.compose.b.d.W
import androidx.compose.b.d.Z
import androidx.compose.b.d.ab
import androidx.compose.d.bF
import androidx.compose.d.d_2
import androidx.compose.e.e_2
import androidx.compose.e.l.M
import androidx.compose.e.m_2
import androidx.compose.e.p_2
import androidx.compose.material3.P
import androidx.compose.material3.av
import com.zendetec.desktop.resources.stringResource

/**
 * Every property is a val set when the object is initialised, so each lambda is built once and the
 * same instance goes to every reader. The cast after each d.d.d.a call throws at initialisation if
 * the returned value is not that function type.
 */
public object HomeScreenComposables {
    /**
     * The body holds nothing but the guarded trace calls, so this lambda emits no content
     * whichever branch runs.
     */
    public val emptyContent: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        -1735325930,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C:HomeScreen.kt#9ss0kj")
        // The branch rests on composer.a, given whether changed and 3 differs from 2 and the
        // lowest bit of changed. For changed = 2, 2 and 3 = 2, so the first argument is false. For
        // changed = 0 or 1 it is true.
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                // The key, changed and label are passed only while n.a() is true, and n.a() is
                // tested again before n.b(), so the two calls go together.
                androidx.compose.d.n.a(-1735325930, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1735325930.<anonymous> (HomeScreen.kt:119)")
            }
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            // Reached when composer.a returns false; nothing else runs in this call.
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * Same shape as emptyContent, with its own key and label; the body also emits nothing.
     */
    public val secondEmptyContent: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        -1579817200,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(-1579817200, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1579817200.<anonymous> (HomeScreen.kt:121)")
            }
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * The leading W parameter is never read. With a third parameter the mask becomes 0x11 compared
     * with 16. For changed = 16 the test is false. For changed = 17, 17 and 17 = 17, which is not
     * 16, so the body runs.
     */
    public val text25Secondary: (W, androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        -943992406,
        false
    ) { rowScope: W, composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C153@7693L31,153@7743L6,153@7688L69:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(-943992406, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$-943992406.<anonymous> (HomeScreen.kt:153)")
            }
            // The third argument is a colour from AppTheme.colors(composer, 6).secondaryText().
            // The last value, 131066, is 131070 minus 4. Across the av.a calls here, bit i of that
            // value is clear exactly where argument i holds a real value, so the colour at index 2
            // clears the bit worth 4.
            av.a(
                stringResource(25, arrayOf<Any>(), composer, 6),
                null,
                AppTheme.colors(composer, 6).secondaryText(),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131066
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (W, androidx.compose.d.l, Int) -> Unit

    /**
     * Uses the three-parameter mask like text25Secondary, but leaves the colour slot at 0L.
     */
    public val text23: (W, androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        1162081128,
        false
    ) { rowScope: W, composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C155@7860L31,155@7855L37:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(1162081128, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$1162081128.<anonymous> (HomeScreen.kt:155)")
            }
            // 131070 is 2^17 − 2. Of the 17 arguments before composer, only the first, the
            // looked-up string, has its bit clear. The changed value 0 is what every
            // stringResource-fed first argument gets here.
            av.a(
                stringResource(23, arrayOf<Any>(), composer, 6),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (W, androidx.compose.d.l, Int) -> Unit

    /**
     * Takes no W parameter, so it uses the mask 3 compared with 2, like emptyContent. It passes
     * string resource 374.
     */
    public val text374: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        1170988066,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C148@7406L44,148@7401L50:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(1170988066, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$1170988066.<anonymous> (HomeScreen.kt:148)")
            }
            av.a(
                stringResource(374, arrayOf<Any>(), composer, 6),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * Uses the literal "OK" rather than a lookup, so no stringResource call or composer-dependent
     * value comes first.
     */
    public val okText: (W, androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        -2062073607,
        false
    ) { rowScope: W, composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C217@10847L10:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(-2062073607, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$-2062073607.<anonymous> (HomeScreen.kt:217)")
            }
            // The changed value is 6 rather than 0. Every literal first argument in this object
            // puts 6 in the lowest three-bit group, while stringResource results get 0 there.
            av.a(
                "OK",
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                131070
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (W, androidx.compose.d.l, Int) -> Unit

    /**
     * Passes the literal "+" together with two extra values, t.a(28) and t.a.e(), in argument
     * slots 3 and 5.
     */
    public val plusText: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        1723554506,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C303@15922L59:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(1723554506, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$1723554506.<anonymous> (HomeScreen.kt:303)")
            }
            // 199686 = 6 + (6 shl 9) + (6 shl 15), placing 6 in the three-bit groups of arguments
            // 0, 3 and 5, the slots filled here. The last value, 131030 = 131070 − 8 − 32, clears
            // bits 3 and 5 for those same slots.
            av.a(
                "+",
                null,
                0L,
                androidx.compose.e.x.t.a(28),
                null,
                androidx.compose.e.w.a.t.a.e(),
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                199686,
                0,
                131030
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * Builds one row node by hand inside the composer. It opens nested trace and group calls,
     * creates or reuses the node, and writes the measure policy, local map, key hash and modifier
     * through an updater. It then emits three children in order: P.a, ab.a spacing and an av.a
     * label. Finally it closes everything in reverse order.
     */
    public val progressRow: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        -161243156,
        false,
        fun(composer: androidx.compose.d.l, changed: Int) {
            androidx.compose.d.n.a(composer, "C331@17408L365:HomeScreen.kt#9ss0kj")
            if (composer.a((changed and 3) != 2, changed and 1)) {
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.a(-161243156, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$-161243156.<anonymous> (HomeScreen.kt:331)")
                }
                // rowModifier is built from p_2.b_3 with f.d(20) and f.d(16). It is used only at
                // the m_2.a call that produces materializedModifier.
                val rowModifier = K.a(
                    p_2.b_3,
                    androidx.compose.e.x.f.d(20),
                    androidx.compose.e.x.f.d(16)
                )
                val verticalAlignment: e_2.c = e_2.a.k()
                // Inlined Row: a 22dp progress indicator, a 14dp spacer and a label
                val rowChanged = 390
                androidx.compose.d.n.a(composer, 844473419, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
                // The changed value works out as 390 shr 3 = 48. Then 48 and 0xe = 0, and 48 and
                // 0x70 = 48, so U.a receives 48.
                val measurePolicy: M = U.a(
                    androidx.compose.b.d.a_2.a.a(),
                    verticalAlignment,
                    composer,
                    (0xe and (rowChanged shr 3)) or (0x70 and (rowChanged shr 3))
                )
                androidx.compose.d.n.a(composer, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
                // Computed before the node is touched, then compared and possibly stored in the
                // block guarded by updater.b() and updater.s().
                val compositeKeyHash = androidx.compose.d.h.c(
                    composer,
                    0
                )
                // Read from the composer before the node is created, then written to the node with
                // h.a.d().
                val localMap = composer.t()
                val materializedModifier = m_2.a(composer, rowModifier)
                val factory = androidx.compose.e.n.h.a.a()
                androidx.compose.d.n.a(composer, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
                // Only when composer.a() is not a d_2 is h.a() called, before any node work
                // starts.
                if (composer.a() !is d_2<*>) {
                    androidx.compose.d.h.a()
                }
                // composer.o() here and composer.q() near the end mirror each other. Both sit
                // between the same outer three openers and their closers.
                composer.o()
                // factory goes to composer.a only when composer.b() is true; otherwise
                // composer.p() runs and factory is not used.
                if (composer.b()) {
                    composer.a(factory)
                } else {
                    composer.p()
                }
                // Each of the four writes that follow pairs a value with a different h.a function.
                // measurePolicy goes with e(), localMap with d(), the hash with f(), and
                // materializedModifier with c().
                val updater = bF.c(
                    composer
                )
                bF.a(
                    updater,
                    measurePolicy,
                    androidx.compose.e.n.h.a.e()
                )
                bF.a(
                    updater,
                    localMap,
                    androidx.compose.e.n.h.a.d()
                )
                val setCompositeKeyHash =
                    androidx.compose.e.n.h.a.f()
                // With an equal hash and updater.b() false, both writes below are skipped. Any
                // difference, or b() being true, stores the hash and then pairs it with
                // setCompositeKeyHash.
                if (updater.b() || updater.s() != compositeKeyHash) {
                    updater.a(compositeKeyHash as Any)
                    updater.a(
                        compositeKeyHash as Any,
                        setCompositeKeyHash
                    )
                }
                // The modifier is written last, after the hash block, using h.a.c().
                bF.a(
                    updater,
                    materializedModifier,
                    androidx.compose.e.n.h.a.c()
                )
                androidx.compose.d.n.a(composer, 1456264949, "C101@5232L9:Row.kt#2w3rfo")
                androidx.compose.d.n.a(
                    composer,
                    1660666258,
                    "C332@17546L67,333@17642L29,334@17705L41,334@17700L47:HomeScreen.kt#9ss0kj"
                )
                // The indicator modifier is built from p_2.b_3 with f.d(22).
                val indicatorModifier = Z.c(p_2.b_3, androidx.compose.e.x.f.d(22))
                // 390 = 6 + (6 shl 6) marks arguments 0 and 2, which are indicatorModifier and
                // f.d(2). The last value, 26 = 2 + 8 + 16, sets bits 1, 3 and 4, the three slots
                // left at 0L, 0L and 0.
                P.a(
                    indicatorModifier,
                    0L,
                    androidx.compose.e.x.f.d(2),
                    0L,
                    0,
                    composer,
                    390,
                    26
                )
                // The spacer's modifier is built from p_2.b_3 with f.d(14). Its changed value 6
                // matches the value other single constant arguments get here.
                ab.a(
                    Z.a(
                        p_2.b_3,
                        androidx.compose.e.x.f.d(14)
                    ),
                    composer,
                    6
                )
                // The label is string resource 359. It is emitted after the indicator and spacer,
                // so it comes third in the row.
                av.a(
                    stringResource(359, arrayOf<Any>(), composer, 6),
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    131070
                )
                // Five one-argument n.a calls follow, the same count as the keyed openers at 257,
                // 264, 272, 309 and 310. Two come before composer.q() and three after, mirroring
                // the two openers after composer.o() and the three before it. Dropping or moving
                // one breaks that balance.
                androidx.compose.d.n.a(composer)
                androidx.compose.d.n.a(composer)
                composer.q()
                androidx.compose.d.n.a(composer)
                androidx.compose.d.n.a(composer)
                androidx.compose.d.n.a(composer)
                // n.b() pairs with the keyed n.a trace call at the top, under the same n.a() test.
                if (androidx.compose.d.n.a()) {
                    androidx.compose.d.n.b()
                }
            } else {
                // Reached when the mask test fails; no node, children or closing calls run on this
                // path.
                composer.n()
            }
        }
    ) as (androidx.compose.d.l, Int) -> Unit

    /**
     * Same layout as text374, for string resource 361.
     */
    public val text361: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        2145526356,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C370@18889L37,370@18884L43:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(2145526356, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$2145526356.<anonymous> (HomeScreen.kt:370)")
            }
            av.a(
                stringResource(361, arrayOf<Any>(), composer, 6),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * Same layout as text374, for string resource 363.
     */
    public val text363: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        904503627,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C371@19026L39,371@19021L45:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(904503627, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$904503627.<anonymous> (HomeScreen.kt:371)")
            }
            av.a(
                stringResource(363, arrayOf<Any>(), composer, 6),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * Same layout as text374, for string resource 517.
     */
    public val text517: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        -1223647633,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C373@19197L44,373@19192L50:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(-1223647633, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$-1223647633.<anonymous> (HomeScreen.kt:373)")
            }
            av.a(
                stringResource(517, arrayOf<Any>(), composer, 6),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * Uses the same secondaryText colour and the same 131066 value as text25Secondary, for
     * resource 362. With no W parameter, its mask is 3 compared with 2.
     */
    public val text362Secondary: (androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        982624716,
        false
    ) { composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C377@19390L39,377@19448L6,377@19385L77:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 3) != 2, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(982624716, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$982624716.<anonymous> (HomeScreen.kt:377)")
            }
            av.a(
                stringResource(362, arrayOf<Any>(), composer, 6),
                null,
                AppTheme.colors(composer, 6).secondaryText(),
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131066
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (androidx.compose.d.l, Int) -> Unit

    /**
     * The W parameter is unused. The text is a single escaped character coloured by
     * ThemeColors.iconColor(composer, 0).
     */
    public val moreMenuText: (W, androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        645493726,
        false
    ) { rowScope: W, composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C473@23697L5,473@23661L42:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(645493726, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$645493726.<anonymous> (HomeScreen.kt:473)")
            }
            // fontSize is computed once before the call and passed in slot 3.
            val fontSize = androidx.compose.e.x.t.a(22)
            // 3078 = 6 + (6 shl 9) marks the literal in slot 0 and fontSize in slot 3. The last
            // value, 131058 = 131070 − 4 − 8, clears bits 2 and 3 for the colour and fontSize
            // slots.
            av.a(
                "\u22ee",
                null,
                ThemeColors.iconColor(composer, 0),
                fontSize,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3078,
                0,
                131058
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (W, androidx.compose.d.l, Int) -> Unit

    /**
     * Same three-parameter shape as text23, for string resource 377, with no colour and the
     * default 131070.
     */
    public val text377: (W, androidx.compose.d.l, Int) -> Unit = androidx.compose.d.d.d.a(
        -2116976684,
        false
    ) { rowScope: W, composer: androidx.compose.d.l, changed: Int ->
        androidx.compose.d.n.a(composer, "C530@25948L42,530@25943L48:HomeScreen.kt#9ss0kj")
        if (composer.a((changed and 0x11) != 16, changed and 1)) {
            if (androidx.compose.d.n.a()) {
                androidx.compose.d.n.a(-2116976684, changed, -1, "com.zendetec.desktop.ui.ComposableSingletons\$HomeScreenKt.lambda\$-2116976684.<anonymous> (HomeScreen.kt:530)")
            }
            av.a(
                stringResource(377, arrayOf<Any>(), composer, 6),
                null,
                0L,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0,
                0,
                131070
            )
            if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
        } else {
            composer.n()
        }
    } as (W, androidx.compose.d.l, Int) -> Unit
}
