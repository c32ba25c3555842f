/*
 * Breaks ties of another comparator by plain string order. For example, two files with count 3
 * sort "a.kt" before "b.kt".
 */
package com.altatix.dashboard.author

import java.util.Comparator

/** Falls back to name order where [primary] ties. */
public class FilesThenByName<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Elements must be Strings, and these casts run only on a tie.
            a as String
            b as String
            compareValues(a, b)
        }
    }
}
