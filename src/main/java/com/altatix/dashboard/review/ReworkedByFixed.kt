package com.altatix.dashboard.review

import com.altatix.client.response.dashboard.ReworkedCommit

/** Orders reworked commits by fix count, most first. */
class ReworkedByFixed<T> : Comparator<T> {
    /**
     * Reads b before a so the most fixed commit sorts first. Any other element type throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as ReworkedCommit).fixed, (a as ReworkedCommit).fixed)
}
