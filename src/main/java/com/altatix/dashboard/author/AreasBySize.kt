package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.ExpertiseArea

import java.util.Comparator

/** Orders areas by added plus removed, largest first. */
public class AreasBySize<T> : Comparator<T> {
    /**
     * Comparing b to a reverses the order. Values that are not an ExpertiseArea throw on the cast.
     */
    override fun compare(a: T, b: T): Int {
        a as ExpertiseArea
        b as ExpertiseArea
        return compareValues(b.added + b.removed, a.added + a.removed)
    }
}
