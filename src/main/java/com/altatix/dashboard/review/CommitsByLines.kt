package com.altatix.dashboard.review

import com.altatix.git.GitCommit

/** Orders commits by lines touched (added plus removed), most first. */
class CommitsByLines<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reads b before a to sort descending: 8+2 = 10 lines sorts before 3+3 = 6.
        val second = b as GitCommit
        val first = a as GitCommit
        return compareValues(second.added + second.removed, first.added + first.removed)
    }
}
