/*
 * Chains after previous: ties are broken by sha in ascending string order, so tied commits come
 * out in a fixed order. Both arguments must be ReworkedCommit values.
 */
package com.altatix.dashboard.review

import com.altatix.client.response.dashboard.ReworkedCommit

/** Breaks ties of [previous] by sha, ascending. */
class ReworkedThenBySha<T>(
    private val previous: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues((a as ReworkedCommit).sha, (b as ReworkedCommit).sha)
        }
    }
}
