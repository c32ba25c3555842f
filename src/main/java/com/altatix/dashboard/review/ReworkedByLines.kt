package com.altatix.dashboard.review

import com.altatix.client.response.dashboard.ReworkedCommit

/** Orders reworked commits by rework count, highest first. */
class ReworkedByLines<T> : Comparator<T> {
    /**
     * Reads b before a so the most reworked commit sorts first.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as ReworkedCommit).reworked, (a as ReworkedCommit).reworked)
}
