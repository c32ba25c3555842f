/*
 * Chains an id tie-break after another comparator. For example, two kinds with 40 changed lines
 * each sort "docs" before "test".
 */
package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.WorkKind

import java.util.Comparator

/** Falls back to id order where [primary] ties. */
public class KindsThenById<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Elements must be WorkKind, but these casts run only when primary ties.
            a as WorkKind
            b as WorkKind
            compareValues(a.id, b.id)
        }
    }
}
