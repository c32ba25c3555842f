package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.WorkKind

import java.util.Comparator

/** Orders kinds by added plus removed, largest first. */
public class KindsBySize<T> : Comparator<T> {
    /**
     * Comparing b to a reverses the order. Values that are not a WorkKind throw on the cast.
     */
    override fun compare(a: T, b: T): Int {
        a as WorkKind
        b as WorkKind
        return compareValues(b.added + b.removed, a.added + a.removed)
    }
}
