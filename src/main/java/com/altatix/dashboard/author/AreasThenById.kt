/*
 * Chains an id tie-break after another comparator. For example, two areas with 40 changed lines
 * each sort "api" before "web".
 */
package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.ExpertiseArea

import java.util.Comparator

/** Falls back to id order where [primary] ties. */
public class AreasThenById<T>(private val primary: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = primary.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Elements must be ExpertiseArea, but these casts run only when primary ties.
            a as ExpertiseArea
            b as ExpertiseArea
            compareValues(a.id, b.id)
        }
    }
}
