/*
 * Maps key codes (AWT virtual key codes and gamepad codes from PadButton) to KeyBinding actions
 * and persists them in a properties store. getBindings reads the stored text and falls back to the
 * defaults when nothing is stored. On a read where the "pad_defaults" marker is absent, it merges
 * in the gamepad defaults and saves. Because save always writes that marker, the merge happens
 * only once.
 */
package com.zendetec.desktop

import com.zendetec.desktop.resources.getString
import com.zendetec.drive2.PropertiesStore
import java.awt.event.KeyEvent
import java.io.File

/**
 * Short aliases for the AWT virtual key constants, so the default map below reads compactly.
 */
private object Key {
    const val UP = KeyEvent.VK_UP
    const val DOWN = KeyEvent.VK_DOWN
    const val LEFT = KeyEvent.VK_LEFT
    const val RIGHT = KeyEvent.VK_RIGHT
    const val Z = KeyEvent.VK_Z
    const val X = KeyEvent.VK_X
    const val A = KeyEvent.VK_A
    const val S = KeyEvent.VK_S
    const val ENTER = KeyEvent.VK_ENTER
    const val BACK_SPACE = KeyEvent.VK_BACK_SPACE
    const val C = KeyEvent.VK_C
    const val V = KeyEvent.VK_V
    const val F5 = KeyEvent.VK_F5
    const val F8 = KeyEvent.VK_F8
    const val TAB = KeyEvent.VK_TAB
    const val F9 = KeyEvent.VK_F9
    const val F12 = KeyEvent.VK_F12
    const val ESCAPE = KeyEvent.VK_ESCAPE
}

/** Configurable key settings (key -> [KeyBinding]). Stored as "keyCode=BINDING,...". */
internal class KeyBindings(prefs: File) {
    private val store = PropertiesStore(prefs)

    /**
     * Malformed entries are skipped rather than failing the whole read, and with duplicate codes
     * toMap keeps the last one.
     */
    fun getBindings(): Map<Int, KeyBinding> {
        val raw = store.getString("keys") ?: return defaultBindings
        val map = raw.split(',').mapNotNull {
            // An entry without '=' yields its whole text here; "38" parses, but its binding lookup
            // then fails and the entry is dropped.
            val code = it.substringBefore('=').toIntOrNull() ?: return@mapNotNull null
            // The name must match an enum constant exactly. For example, "38=UP" gives 38 to UP,
            // while "38=up" is dropped.
            val binding = KeyBinding.entries.firstOrNull { b -> b.name == it.substringAfter('=') } ?: return@mapNotNull null
            code to binding
        }.toMap()
        // Migration (once): add new gamepad defaults without touching the user's keyboard bindings.
        if (store.getString("pad_defaults") == null) {
            // Pad defaults go on the left so that, on a shared code, the user's stored entry wins.
            val merged = gamepadBindings.filterKeys { it !in map } + map
            // Saving writes the marker, so later reads skip this branch and return the stored map
            // as it is.
            save(merged)
            return merged
        }
        return map
    }

    /**
     * Replaces the whole "keys" value, so bindings left out of the map are removed.
     */
    fun save(bindings: Map<Int, KeyBinding>) {
        store.edit {
            it.putString(
                "keys",
                bindings.entries.joinToString(",") { e -> "${e.key}=${e.value.name}" },
            )
            // Set on every save, so a user who saves before the migration never receives the
            // merged pad defaults.
            it.putString("pad_defaults", "1")
        }
    }

    companion object {
        /** Default gamepad bindings (used for the migration and in the defaults). */
        private val gamepadBindings: Map<Int, KeyBinding> = mapOf(
            PadButton.A.code to KeyBinding.A,
            PadButton.B.code to KeyBinding.B,
            PadButton.X.code to KeyBinding.TURBO_B,
            PadButton.Y.code to KeyBinding.TURBO_A,
            PadButton.LB.code to KeyBinding.L,
            PadButton.RB.code to KeyBinding.R,
            PadButton.LT.code to KeyBinding.L,
            PadButton.RT.code to KeyBinding.R,
            PadButton.START.code to KeyBinding.START,
            PadButton.BACK.code to KeyBinding.SELECT,
            PadButton.L3.code to KeyBinding.FAST_FORWARD,
            PadButton.R3.code to KeyBinding.MENU,
            PadButton.DPAD_UP.code to KeyBinding.UP,
            PadButton.DPAD_DOWN.code to KeyBinding.DOWN,
            PadButton.DPAD_LEFT.code to KeyBinding.LEFT,
            PadButton.DPAD_RIGHT.code to KeyBinding.RIGHT,
            PadButton.STICK_UP.code to KeyBinding.UP,
            PadButton.STICK_DOWN.code to KeyBinding.DOWN,
            PadButton.STICK_LEFT.code to KeyBinding.LEFT,
            PadButton.STICK_RIGHT.code to KeyBinding.RIGHT,
        )

        /**
         * Keyed by AWT virtual key codes, as delivered in KeyEvent.keyCode.
         */
        private val keyboardBindings: Map<Int, KeyBinding> = mapOf(
            Key.UP to KeyBinding.UP,
            Key.DOWN to KeyBinding.DOWN,
            Key.LEFT to KeyBinding.LEFT,
            Key.RIGHT to KeyBinding.RIGHT,
            Key.X to KeyBinding.A,
            Key.Z to KeyBinding.B,
            Key.A to KeyBinding.L,
            Key.S to KeyBinding.R,
            Key.ENTER to KeyBinding.START,
            Key.BACK_SPACE to KeyBinding.SELECT,
            Key.C to KeyBinding.TURBO_A,
            Key.V to KeyBinding.TURBO_B,
            Key.F5 to KeyBinding.QUICK_SAVE,
            Key.F8 to KeyBinding.QUICK_LOAD,
            Key.TAB to KeyBinding.FAST_FORWARD,
            Key.F9 to KeyBinding.CHEATS_TOGGLE,
            Key.F12 to KeyBinding.SCREENSHOT,
            Key.ESCAPE to KeyBinding.MENU,
        )

        /**
         * Used only when nothing is stored. If a code appears in both maps, the gamepad entry
         * replaces the keyboard one.
         */
        val defaultBindings: Map<Int, KeyBinding> = keyboardBindings + gamepadBindings

        /** Localized name of [keyCode]; gamepad codes use the pad button's label. */
        fun formatKeyName(keyCode: Int): String =
            PadButton.fromCode(keyCode)?.let { getString(R.string.pad_key_name, it.label) }
                ?: KeyEvent.getKeyText(keyCode)
    }
}
