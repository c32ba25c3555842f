/*
 * Chains after previous: only when previous ties are two reworked commits compared by at, the
 * larger at first. Both arguments are cast to ReworkedCommit, so other types throw.
 */
package com.altatix.dashboard.review

import com.altatix.client.response.dashboard.ReworkedCommit

/** Breaks ties of [previous] by time, latest first. */
class ReworkedThenByLatest<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues((b as ReworkedCommit).at, (a as ReworkedCommit).at)
        }
    }
}
