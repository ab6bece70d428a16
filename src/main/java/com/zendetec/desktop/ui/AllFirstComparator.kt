package com.zendetec.desktop.ui

import com.zendetec.desktop.PcStore

/** Orders offers so that the one with product "all" comes first. */
class AllFirstComparator<T> : Comparator<T> {
    /**
     * Only ranks "all" against the rest, so other offers compare equal and a stable sort keeps
     * their order.
     */
    override fun compare(t1: T, t2: T): Int {
        // Casts without a check; a non-Offer element throws ClassCastException.
        val firstOffer = t1 as PcStore.Offer
        val firstRank = if (firstOffer.product == "all") 0 else 1
        val secondOffer = t2 as PcStore.Offer
        return compareValues(firstRank, if (secondOffer.product == "all") 0 else 1)
    }
}
