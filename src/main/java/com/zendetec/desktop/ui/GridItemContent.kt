/*
 * Draws one save-state slot of a lazy grid. invoke picks the slot at the index and builds its
 * label, the session's aspect ratio and an active flag, then hands them to showSlotCard with a
 * click handler. The handler from rememberOnClick saves into an empty slot and raises savedCount
 * when saving, puts an occupied slot into pendingSlot, and loads the slot when not saving.
 */
package com.zendetec.desktop.ui

import androidx.compose.d.ap
import com.zendetec.desktop.EmulatorController
import com.zendetec.desktop.EmulatorSession
import com.zendetec.emulator.SlotInfo

/**
 * savedCount and pendingSlot are written only by the click handler, through setSavedCount and
 * setPendingSlot.
 */
class GridItemContent(
    private val slots: List<SlotInfo>,
    private val controller: EmulatorController,
    private val session: EmulatorSession,
    private val saving: Boolean,
    private val savedCount: ap<Int>,
    private val pendingSlot: ap<SlotInfo?>,
) : Function4<androidx.compose.b.e.a.n, Int, androidx.compose.d.l, Int, Unit> {
    override fun invoke(scope: androidx.compose.b.e.a.n, index: Int, composer: androidx.compose.d.l, flags: Int) {
        androidx.compose.d.n.a(composer, "C542@23993L22:LazyGridDsl.kt#7791vq")
        // Change flags for the item scope and index
        var realFlags = flags
        // If both 0x06 bits are clear, either 0x04 or 0x02 is added from composer.b(scope), and
        // 0x20 or 0x10 is added for index below. For example, flags 0 with both calls false gives
        // 0x12.
        if ((flags and 0x06) == 0) {
            realFlags = realFlags or if (composer.b(scope)) 0x04 else 0x02
        }
        if ((flags and 0x30) == 0) {
            realFlags = realFlags or if (composer.d(index)) 0x20 else 0x10
        }
        // The early return needs bits 0x80, 0x10 and 0x02 set and 0x01 clear, so 0x12 alone fails
        // the test and the item renders.
        if ((realFlags and 0x93) == 0x92 && composer.c()) {
            composer.n()
            return
        }
        if (androidx.compose.d.n.a()) androidx.compose.d.n.a(-1117249557, realFlags, -1,
                "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:542)")

        val slot = slots[index]
        val itemFlags = 0xe and realFlags
        composer.b(-1984423113)
        androidx.compose.d.n.a(composer, "C*297@15262L303,297@15142L423:GameScreen.kt#9ss0kj")
        val label = controller.describeSlot(slot.index)
        // Float division, so 240 by 320 gives 0.75.
        val ratio = session.width.toFloat() / session.height.toFloat()
        // When saving, every card is active, even empty ones; when loading, only filled slots are.
        val hasSlot = saving || !slot.isEmpty
        val onClick = rememberOnClick(saving, slot, controller, composer)
        showSlotCard(label, slot, ratio, hasSlot, onClick, composer, 0x70 and itemFlags)

        composer.h()
        if (androidx.compose.d.n.a()) androidx.compose.d.n.b()
    }

    // Reuses the stored click handler unless the mode, slot or controller changed.
    private fun rememberOnClick(
        saving: Boolean,
        slot: SlotInfo,
        controller: EmulatorController,
        composer: androidx.compose.d.l,
    ): Function0<Unit> {
        androidx.compose.d.n.a(composer, 905821396, "CC(remember):GameScreen.kt#9igjgp")
        // Uses the non-short-circuit or, so all three comparisons run on every call.
        val changed = composer.b(saving) or composer.c(slot) or composer.c(controller)
        val remembered = composer.s()
        val onClick: Any?
        if (!changed && remembered !== androidx.compose.d.l.a.a()) {
            onClick = remembered
        } else {
            val created: () -> Unit = {
                if (saving) {
                    // An empty slot is written at once and savedCount rises by one, for example
                    // from 2 to 3. A filled slot is only placed in pendingSlot and nothing is
                    // saved.
                    if (slot.isEmpty) {
                        controller.saveState(slot.index)
                        setSavedCount(savedCount, getSavedCount(savedCount) + 1)
                    } else {
                        setPendingSlot(pendingSlot, slot)
                    }
                } else {
                    // onStateLoaded runs only after loadState returns.
                    controller.loadState(slot.index)
                    controller.onStateLoaded()
                }
            }
            composer.a(created)
            onClick = created
        }
        androidx.compose.d.n.a(composer)
        @Suppress("UNCHECKED_CAST")
        return onClick as Function0<Unit>
    }
}
