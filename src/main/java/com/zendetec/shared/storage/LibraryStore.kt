package com.zendetec.shared.storage

import com.zendetec.drive2.PropertiesStore
import com.zendetec.emulator.LibraryEntry

/**
 * The ordered game list of one library, kept in a [PropertiesStore] as `count` plus
 * `ref.N`, `name.N`, `added.N` and `played.N` for each entry N.
 */
class LibraryStore(private val store: PropertiesStore) {

    /** The entries in their stored order. */
    val entries: List<LibraryEntry>
        get() = (0 until store.getLong("count", 0L).toInt()).mapNotNull { i ->
            val ref = store.getString("ref.$i") ?: return@mapNotNull null
            // An index without a ref is skipped, and a missing name shows the ref instead.
            LibraryEntry(ref, store.getString("name.$i") ?: ref, store.getLong("added.$i", 0L),
                store.getString("played.$i")?.toLongOrNull())
        }

    /** Appends [ref] as [name], added now; a ref already in the list is left as it is. */
    @Synchronized
    fun add(ref: String, name: String) {
        val current = entries
        // A duplicate ref keeps its original name and added time.
        if (current.none { it.ref == ref }) write(current + LibraryEntry(ref, name, System.currentTimeMillis(), null))
    }

    /** Keeps only the entries of [refs], in that order. */
    @Synchronized
    fun saveRefs(refs: List<String>) {
        val byRef = entries.associateBy { it.ref }
        // distinct drops repeated refs. Refs not already stored are dropped rather than created.
        write(refs.distinct().mapNotNull { byRef[it] })
    }

    /** Records that [ref] was played now. */
    @Synchronized
    fun markPlayed(ref: String) {
        val now = System.currentTimeMillis()
        // An unknown ref rewrites the list unchanged.
        write(entries.map { if (it.ref == ref) it.copy(lastPlayed = now) else it })
    }

    private fun write(list: List<LibraryEntry>) = store.edit {
        // Every key is removed first, so slots beyond the new count from a longer earlier list do
        // not linger.
        store.getAll().keys.forEach { remove(it) }
        putLong("count", list.size.toLong())
        list.forEachIndexed { i, entry ->
            putString("ref.$i", entry.ref)
            putString("name.$i", entry.name)
            putLong("added.$i", entry.addedAt)
            entry.lastPlayed?.let { putLong("played.$i", it) }
        }
    }
}
