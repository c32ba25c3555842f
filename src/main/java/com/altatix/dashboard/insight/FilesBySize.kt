/*
 * Orders file changes by added plus removed lines, largest first: 5+3 before 2+4.
 */
package com.altatix.dashboard.insight

import com.altatix.git.GitFileChange

class FilesBySize : Comparator<GitFileChange> {
    override fun compare(a: GitFileChange, b: GitFileChange): Int =
        compareValues(b.added + b.removed, a.added + a.removed)
}
