/*
 * Holds a fixed set of composable lambdas, each created once through d.a under its own integer key
 * and kept in a field so callers reuse the same instance. Most of them do one thing: take the
 * string stringResource returns for a fixed id and pass it to av.a, a few also passing an AppTheme
 * colour. The last lambda builds a list from getAboutItems. It keeps one remembered Int state made
 * by createSelectedIndexState, emits a column and row for each item with a non-blank title, and on
 * click calls selectIndexOnClick, which writes through setSelectedIndex. getSelectedIndex reads
 * that value on the next pass to choose which item shows its description. Every body opens and
 * closes its groups in mirrored order, so any added or removed call needs its partner moved with
 * it.
 */
package com.zendetec.desktop.ui

import androidx.compose.b.d.K
import androidx.compose.b.d.U
import androidx.compose.b.d.W
import androidx.compose.b.d.X
import androidx.compose.b.d.Z
import androidx.compose.b.d.ab
import androidx.compose.d.ap
import androidx.compose.d.bA
import androidx.compose.d.bF
import androidx.compose.d.bp
import androidx.compose.d.d.d
import androidx.compose.d.d_2
import androidx.compose.d.n
import androidx.compose.e.e_2
import androidx.compose.e.l.M
import androidx.compose.e.m_2
import androidx.compose.e.p_2
import androidx.compose.material3.av
import com.zendetec.desktop.resources.stringResource

object SettingsScreenComposables {
    /**
     * Passes stringResource id 22, with an empty argument array and 6, to av.a. Every later av.a
     * parameter is left at null, 0L, 0 or false, and 131070 is the trailing value shared by every
     * call here that supplies only the text.
     */
    val `lambda$423607660`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(423607660, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C102@5033L29,102@5028L35:SettingsScreen.kt#9ss0kj")
        // The body runs only when `$composer`.a returns true. Its first argument is false only
        // when $force has bit 4 set and bit 0 clear. For example, 16 and 0x11 gives 16, so false,
        // while 17 gives 17, so true. Bit 0 is also passed on its own as the second argument. On
        // false, control goes to `$composer`.n() and nothing else is called.
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            // The same n.a() test guards both this start call and n.b() at the end, so the two
            // stay paired. The key, $force, -1 and the label are passed through unchanged.
            if (n.a()) {
                n.a(423607660, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$423607660.<anonymous> (SettingsScreen.kt:102)")
            }
            av.a(stringResource(22, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Same shape and same string id 22 as lambda$423607660, but a separate instance under key
     * 278281724, so each use gets its own field.
     */
    val `lambda$278281724`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(278281724, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C159@7820L29,159@7815L35:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(278281724, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$278281724.<anonymous> (SettingsScreen.kt:159)")
            }
            av.a(stringResource(22, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 160. The key given to d.a is the same number passed to n.a inside, 722446204, as
     * in every lambda in this object.
     */
    val `lambda$722446204`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(722446204, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C232@11478L39,232@11473L45:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(722446204, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$722446204.<anonymous> (SettingsScreen.kt:232)")
            }
            av.a(stringResource(160, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 23. The same id is used again by lambda$-396727674, lambda$1906069233 and
     * lambda$1572734513, each a separate instance.
     */
    val `lambda$-141046302`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(-141046302, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C262@13336L31,262@13331L37:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(-141046302, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-141046302.<anonymous> (SettingsScreen.kt:262)")
            }
            av.a(stringResource(23, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 123 with the plain text-only argument list.
     */
    val `lambda$1531063176`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(1531063176, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C265@13497L38,265@13492L44:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(1531063176, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1531063176.<anonymous> (SettingsScreen.kt:265)")
            }
            av.a(stringResource(123, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Differs from the text-only lambdas by passing AppTheme.colors(`$composer`, 6).h() as the
     * third av.a argument. The trailing value drops from 131070 to 131066; the difference, 4, is
     * bit 2, the same position as that third argument.
     */
    val `lambda$1789859024`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(1789859024, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C275@14058L41,275@14118L6,275@14053L79:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(1789859024, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1789859024.<anonymous> (SettingsScreen.kt:275)")
            }
            av.a(stringResource(125, emptyArray<Any>(), `$composer`, 6), null, AppTheme.colors(`$composer`, 6).h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131066)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 127 with the text-only argument list.
     */
    val `lambda$-1996575364`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(-1996575364, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C281@14517L40,281@14512L46:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(-1996575364, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-1996575364.<anonymous> (SettingsScreen.kt:281)")
            }
            av.a(stringResource(127, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 136 with the text-only argument list.
     */
    val `lambda$-857769948`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(-857769948, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C317@16888L41,317@16883L47:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(-857769948, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-857769948.<anonymous> (SettingsScreen.kt:317)")
            }
            av.a(stringResource(136, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 24. The same id is shared with lambda$1445748040 and lambda$1154845811.
     */
    val `lambda$-1751814899`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(-1751814899, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C320@17086L32,320@17081L38:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(-1751814899, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-1751814899.<anonymous> (SettingsScreen.kt:320)")
            }
            av.a(stringResource(24, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Second instance for id 24, under key 1445748040.
     */
    val `lambda$1445748040`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(1445748040, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C333@17589L32,333@17584L38:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(1445748040, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1445748040.<anonymous> (SettingsScreen.kt:333)")
            }
            av.a(stringResource(24, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Another instance for id 23, under key -396727674.
     */
    val `lambda$-396727674`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(-396727674, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C335@17726L31,335@17721L37:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(-396727674, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-396727674.<anonymous> (SettingsScreen.kt:335)")
            }
            av.a(stringResource(23, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Has no W receiver, so it is typed Function2 and tests ($force and 3) != 2 instead of the
     * 0x11 mask. A $force of 2 gives false and goes to `$composer`.n(); 0, 1 or 3 give true.
     * Passes id 137.
     */
    val `lambda$1260711713`: Function2<androidx.compose.d.l, Int, Unit> = d.a(1260711713, false) { `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C327@17283L44,327@17278L50:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 3) != 2, `$force` and 1)) {
            if (n.a()) {
                n.a(1260711713, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1260711713.<anonymous> (SettingsScreen.kt:327)")
            }
            av.a(stringResource(137, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function2<androidx.compose.d.l, Int, Unit>

    /**
     * Function2 form like lambda$1260711713, passing id 138.
     */
    val `lambda$-1808009792`: Function2<androidx.compose.d.l, Int, Unit> = d.a(-1808009792, false) { `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C328@17358L43,328@17353L49:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 3) != 2, `$force` and 1)) {
            if (n.a()) {
                n.a(-1808009792, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-1808009792.<anonymous> (SettingsScreen.kt:328)")
            }
            av.a(stringResource(138, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function2<androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 25 with the AppTheme colour as the third argument, hence 131066 rather than
     * 131070, as in lambda$1789859024.
     */
    val `lambda$70641835`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(70641835, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C550@28755L31,550@28805L6,550@28750L69:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(70641835, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$70641835.<anonymous> (SettingsScreen.kt:550)")
            }
            av.a(stringResource(25, emptyArray<Any>(), `$composer`, 6), null, AppTheme.colors(`$composer`, 6).h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131066)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 108 with the text-only argument list.
     */
    val `lambda$97003837`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(97003837, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C579@30686L40,579@30681L46:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(97003837, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$97003837.<anonymous> (SettingsScreen.kt:579)")
            }
            av.a(stringResource(108, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Second instance for id 108, under key 1542602735.
     */
    val `lambda$1542602735`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(1542602735, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C613@32588L40,613@32583L46:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(1542602735, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1542602735.<anonymous> (SettingsScreen.kt:613)")
            }
            av.a(stringResource(108, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Another instance for id 23, under key 1906069233.
     */
    val `lambda$1906069233`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(1906069233, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C615@32735L31,615@32730L37:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(1906069233, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1906069233.<anonymous> (SettingsScreen.kt:615)")
            }
            av.a(stringResource(23, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Second coloured instance for id 25, built the same way as lambda$70641835.
     */
    val `lambda$-623236668`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(-623236668, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C648@34711L31,648@34761L6,648@34706L69:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(-623236668, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-623236668.<anonymous> (SettingsScreen.kt:648)")
            }
            av.a(stringResource(25, emptyArray<Any>(), `$composer`, 6), null, AppTheme.colors(`$composer`, 6).h(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131066)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Passes id 157 with the text-only argument list.
     */
    val `lambda$-915520831`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(-915520831, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C705@38114L39,705@38109L45:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(-915520831, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-915520831.<anonymous> (SettingsScreen.kt:705)")
            }
            av.a(stringResource(157, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Third instance for id 24, under key 1154845811.
     */
    val `lambda$1154845811`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(1154845811, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C713@38521L32,713@38516L38:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(1154845811, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1154845811.<anonymous> (SettingsScreen.kt:713)")
            }
            av.a(stringResource(24, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Fourth instance for id 23, under key 1572734513.
     */
    val `lambda$1572734513`: Function3<W, androidx.compose.d.l, Int, Unit> = d.a(1572734513, false) { R: W, `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C714@38644L31,714@38639L37:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 0x11) != 16, `$force` and 1)) {
            if (n.a()) {
                n.a(1572734513, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1572734513.<anonymous> (SettingsScreen.kt:714)")
            }
            av.a(stringResource(23, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function3<W, androidx.compose.d.l, Int, Unit>

    /**
     * Function2 form with the ($force and 3) != 2 test, passing id 156.
     */
    val `lambda$-1030178292`: Function2<androidx.compose.d.l, Int, Unit> = d.a(-1030178292, false) { `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C711@38293L41,711@38288L47:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 3) != 2, `$force` and 1)) {
            if (n.a()) {
                n.a(-1030178292, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-1030178292.<anonymous> (SettingsScreen.kt:711)")
            }
            av.a(stringResource(156, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function2<androidx.compose.d.l, Int, Unit>

    /**
     * Function2 form with the ($force and 3) != 2 test, passing id 158.
     */
    val `lambda$1326249707`: Function2<androidx.compose.d.l, Int, Unit> = d.a(1326249707, false) { `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C712@38365L44,712@38360L50:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 3) != 2, `$force` and 1)) {
            if (n.a()) {
                n.a(1326249707, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$1326249707.<anonymous> (SettingsScreen.kt:712)")
            }
            av.a(stringResource(158, emptyArray<Any>(), `$composer`, 6), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 0, 0, 131070)
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function2<androidx.compose.d.l, Int, Unit>

    // Expandable list: each non-blank item shows its title with a +/− marker, tapping toggles its description.
    val `lambda$-754837237`: Function2<androidx.compose.d.l, Int, Unit> = d.a(-754837237, false) { `$composer`: androidx.compose.d.l, `$force`: Int ->
        n.a(`$composer`, "C935@49812L22,935@49795L39,938@50007L27,*940@50164L40,940@50123L668:SettingsScreen.kt#9ss0kj")
        if (`$composer`.a((`$force` and 3) != 2, `$force` and 1)) {
            if (n.a()) {
                n.a(-754837237, `$force`, -1, "com.zendetec.desktop.ui.ComposableSingletons\$SettingsScreenKt.lambda\$-754837237.<anonymous> (SettingsScreen.kt:935)")
            }
            // Reads the next stored slot with `$composer`.s(). When it equals the value from
            // androidx.compose.d.l.a.a(), a reference to createSelectedIndexState is stored with
            // `$composer`.a and used. Otherwise the stored reference is reused. The closing n.a
            // below pairs with this opening call.
            n.a(`$composer`, 450889665, "CC(remember):SettingsScreen.kt#9igjgp")
            val rememberedFactory = `$composer`.s()
            val stateFactory: Any?
            if (rememberedFactory == androidx.compose.d.l.a.a()) {
                val newFactory = SettingsScreenComposables::createSelectedIndexState
                `$composer`.a(newFactory as Any)
                stateFactory = newFactory
            } else {
                stateFactory = rememberedFactory
            }
            n.a(`$composer`)
            // The factory passed here builds its state starting at -1, which no forEachIndexed
            // index can equal. An item counts as selected only after a click stores its index.
            val selectedIndexState = androidx.compose.d.e.b.a(emptyArray<Any>(), null, null, stateFactory as Function0<ap<Int>>, `$composer`, 0, 6) as ap<Int>
            // Indices come from the full getAboutItems list, blank-titled items included, so a
            // skipped item still uses up its number. For example, if the title at index 1 is
            // blank, the next shown item is index 2, and 2 is what its click stores.
            getAboutItems().forEachIndexed { index, item ->
                if (!stringResource(item.title, emptyArray<Any>(), `$composer`, 0).isBlank()) {
                    // Only one index can match the single stored Int, so at most one item is
                    // expanded at a time.
                    val selected = getSelectedIndex(selectedIndexState) == index
                    val fillModifier = Z.a(p_2.b_3, 0.0F, 1, null)
                    // invalid is true when any of the three checks on selectedIndexState, selected
                    // or index reports a change. In that case, or when the slot still holds the
                    // l.a.a() value, a new click lambda is stored. The lambda captures selected
                    // and index as they are now, so reusing one made with an old selected would
                    // store the opposite value from the one intended.
                    n.a(`$composer`, 172752122, "CC(remember):SettingsScreen.kt#9igjgp")
                    val invalid = `$composer`.b(selectedIndexState) or `$composer`.b(selected) or `$composer`.d(index)
                    val rememberedClick = `$composer`.s()
                    val onClick: Any?
                    if (!invalid && rememberedClick != androidx.compose.d.l.a.a()) {
                        onClick = rememberedClick
                    } else {
                        val newOnClick: Function0<Unit> = { selectIndexOnClick(selected, index, selectedIndexState) }
                        `$composer`.a(newOnClick as Any)
                        onClick = newOnClick
                    }
                    n.a(`$composer`)
                    val clickableModifier = androidx.compose.b.q.a(fillModifier, false, null, null, onClick as Function0<Unit>, 7, null)
                    // columnModifier wraps clickableModifier, which wraps fillModifier. It is the
                    // modifier later passed to m_2.a for the column, while the row uses the bare
                    // p_2.b_3.
                    val columnModifier = K.a(clickableModifier, 0.0F, androidx.compose.e.x.f.d(10), 1, null)

                    // Column layout node
                    n.a(`$composer`, 1341605231, "CC(Column)P(2,3,1)87@4442L61,88@4508L133:Column.kt#2w3rfo")
                    val columnPolicy: M = androidx.compose.b.d.n.a(androidx.compose.b.d.a_2.a.c(), e_2.a.m(), `$composer`, 0)
                    n.a(`$composer`, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
                    // The key hash, locals and materialized modifier are read before the node is
                    // opened. The updater below writes them onto the node.
                    val columnKeyHash = androidx.compose.d.h.c(`$composer`, 0)
                    val columnLocals = `$composer`.t()
                    val columnMaterialized = m_2.a(`$composer`, columnModifier)
                    val columnFactory = androidx.compose.e.n.h.a.a()
                    n.a(`$composer`, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
                    // When `$composer`.a() is not a d_2, androidx.compose.d.h.a() is called before
                    // the node is opened.
                    if (`$composer`.a() !is d_2) {
                        androidx.compose.d.h.a()
                    }
                    `$composer`.o()
                    // `$composer`.b() decides between creating the node from columnFactory and
                    // calling `$composer`.p(); in the second case columnFactory is not used.
                    if (`$composer`.b()) {
                        `$composer`.a(columnFactory)
                    } else {
                        `$composer`.p()
                    }
                    // Policy, locals and materialized modifier are each written with their own
                    // setter from androidx.compose.e.n.h.a. The key hash is written only when
                    // columnUpdater.b() is true or the value read back through s() differs, so an
                    // unchanged hash on a later pass writes nothing.
                    val columnUpdater = bF.c(`$composer`)
                    bF.a(columnUpdater, columnPolicy, androidx.compose.e.n.h.a.e())
                    bF.a(columnUpdater, columnLocals, androidx.compose.e.n.h.a.d())
                    val setColumnKeyHash = androidx.compose.e.n.h.a.f()
                    if (columnUpdater.b() || columnUpdater.s() != columnKeyHash) {
                        columnUpdater.a(columnKeyHash as Any)
                        columnUpdater.a(columnKeyHash, setColumnKeyHash)
                    }
                    bF.a(columnUpdater, columnMaterialized, androidx.compose.e.n.h.a.c())
                    n.a(`$composer`, 2093002350, "C89@4556L9:Column.kt#2w3rfo")
                    n.a(`$composer`, 1972144396, "C941@50250L309:SettingsScreen.kt#9ss0kj")

                    // Row layout node holding the title and the +/− marker
                    val verticalAlignment = e_2.a.k()
                    n.a(`$composer`, 844473419, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
                    val rowModifier = p_2.b_3
                    val rowPolicy: M = U.a(androidx.compose.b.d.a_2.a.a(), verticalAlignment, `$composer`, 48)
                    n.a(`$composer`, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
                    val rowKeyHash = androidx.compose.d.h.c(`$composer`, 0)
                    val rowLocals = `$composer`.t()
                    val rowMaterialized = m_2.a(`$composer`, rowModifier)
                    val rowFactory = androidx.compose.e.n.h.a.a()
                    n.a(`$composer`, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
                    if (`$composer`.a() !is d_2) {
                        androidx.compose.d.h.a()
                    }
                    `$composer`.o()
                    if (`$composer`.b()) {
                        `$composer`.a(rowFactory)
                    } else {
                        `$composer`.p()
                    }
                    val rowUpdater = bF.c(`$composer`)
                    bF.a(rowUpdater, rowPolicy, androidx.compose.e.n.h.a.e())
                    bF.a(rowUpdater, rowLocals, androidx.compose.e.n.h.a.d())
                    val setRowKeyHash = androidx.compose.e.n.h.a.f()
                    // Same conditional key-hash write as the column, checked against rowUpdater.
                    if (rowUpdater.b() || rowUpdater.s() != rowKeyHash) {
                        rowUpdater.a(rowKeyHash as Any)
                        rowUpdater.a(rowKeyHash, setRowKeyHash)
                    }
                    bF.a(rowUpdater, rowMaterialized, androidx.compose.e.n.h.a.c())
                    n.a(`$composer`, 1456264949, "C101@5232L9:Row.kt#2w3rfo")
                    // The title's second argument is built from this receiver with W.a(rowScope,
                    // p_2.b_3, 1.0F, false); the marker passes null there.
                    val rowScope: W = X.a
                    n.a(`$composer`, 1075763486, "C942@50329L27,942@50324L97,943@50481L13,943@50518L10,943@50442L99:SettingsScreen.kt#9ss0kj")
                    val title = stringResource(item.title, emptyArray<Any>(), `$composer`, 0)
                    val titleWeight = androidx.compose.e.w.a.t.a.e()
                    // The trailing 131036 is 131070 minus 34. Those 34 are bits 1 and 5, the
                    // positions of the two extra arguments supplied here, the W.a result and
                    // titleWeight. 196608 is passed alongside.
                    av.a(title, W.a(rowScope, p_2.b_3, 1.0F, false, 2, null), 0L, 0L, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, `$composer`, 196608, 0, 131036)
                    av.a(if (selected) "\u2212" else "+", null, secondaryTextColor(`$composer`, 0), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, androidx.compose.material3.D.a.b(`$composer`, androidx.compose.material3.D.b).h(), `$composer`, 0, 0, 65530)
                    // Closes the row in mirror order: C942 and C101, then `$composer`.q() for the
                    // row's o(), then ReusableComposeNode, Layout and Row.
                    n.a(`$composer`)
                    n.a(`$composer`)
                    `$composer`.q()
                    n.a(`$composer`)
                    n.a(`$composer`)
                    n.a(`$composer`)
                    // Both branches open a group through `$composer`.b with different keys and end
                    // with `$composer`.h(). The selected and collapsed layouts therefore stay
                    // apart, and both leave the nesting depth unchanged.
                    if (selected) {
                        `$composer`.b(1972469213)
                        n.a(`$composer`, "946@50610L29,947@50665L26,947@50701L13,947@50738L10,947@50660L99")
                        // Emitted before the description, using Z.b on p_2.b_3 with 6 passed
                        // through f.d, and 6 as the last argument.
                        ab.a(Z.b(p_2.b_3, androidx.compose.e.x.f.d(6)), `$composer`, 6)
                        // The description string is looked up only for the selected item, so
                        // collapsed items never call stringResource with their description id.
                        av.a(stringResource(item.description, emptyArray<Any>(), `$composer`, 0), null, secondaryTextColor(`$composer`, 0), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, androidx.compose.material3.D.a.b(`$composer`, androidx.compose.material3.D.b).l(), `$composer`, 0, 0, 65530)
                        `$composer`.h()
                    } else {
                        `$composer`.b(1922279066)
                        `$composer`.h()
                    }
                    // Closes the column groups opened before the row, in the reverse of their
                    // opening order.
                    n.a(`$composer`)
                    n.a(`$composer`)
                    `$composer`.q()
                    n.a(`$composer`)
                    n.a(`$composer`)
                    n.a(`$composer`)
                }
            }
            // Ends what the guarded n.a call at the start of this lambda began, under the same
            // n.a() test.
            if (n.a()) {
                n.b()
            }
        } else {
            `$composer`.n()
        }
    } as Function2<androidx.compose.d.l, Int, Unit>

    /**
     * Builds the list's state through bp.a with -1 as the first argument and 2 and nulls in the
     * other slots. It is a function so a single reference to it can be kept in the remember slot.
     */
    private fun createSelectedIndexState(): ap<Int> {
        return bp.a(-1, null, 2, null)
    }

    /**
     * Reads the current value by casting the ap<Int> to bA and converting b() through Number. The
     * cast throws ClassCastException when the state passed in is not a bA.
     */
    private fun getSelectedIndex(`$self$mutableStateOf`: ap<Int>): Int {
        val `$result$v` = `$self$mutableStateOf` as bA
        return (`$result$v`.b() as Number).toInt()
    }

    /**
     * Writes through ap.a. The list reads the new value on its next pass via getSelectedIndex.
     */
    private fun setSelectedIndex(`$self$mutableStateOf`: ap<Int>, value: Int) {
        `$self$mutableStateOf`.a(value)
    }

    /**
     * Toggles the selection. With nothing selected (-1), a click on index 2 stores 2. A second
     * click on index 2, now selected, stores -1. A click on index 3 while 2 is selected stores 3,
     * which collapses 2.
     */
    private fun selectIndexOnClick(`$selected`: Boolean, `$index`: Int, `$selectedIndex$delegate`: ap<Int>): Unit {
        setSelectedIndex(`$selectedIndex$delegate`, if (`$selected`) -1 else `$index`)
        return Unit
    }
}
