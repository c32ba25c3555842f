/*
 * Breaks ties of thenBy by the pair's a, ascending, so pairs tied under thenBy sort in a fixed
 * order.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamPair

class PairsThenByFirst(private val thenBy: Comparator<TeamPair>) : Comparator<TeamPair> {
    override fun compare(a: TeamPair, b: TeamPair): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.a, b.a)
    }
}
