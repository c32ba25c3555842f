package com.altatix.dashboard.author

import java.util.Comparator

/** Orders files by their count in [byFile], largest first; a missing file counts as zero. */
public class FilesByCount<T>(private val byFile: HashMap<String, Int>) : Comparator<T> {
    /**
     * Comparing b to a reverses the order, so higher counts come first.
     */
    override fun compare(a: T, b: T): Int {
        a as String
        b as String
        return compareValues(byFile[b] ?: 0, byFile[a] ?: 0)
    }
}
