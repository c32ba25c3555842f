package com.altatix.dashboard.review

import com.altatix.git.GitCommit

/** Orders commits by added lines, most first. */
class CommitsByAdded<T> : Comparator<T> {
    /**
     * Reads b before a so the commit with more added lines comes first. Elements that are not
     * GitCommit throw ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as GitCommit).added, (a as GitCommit).added)
}
