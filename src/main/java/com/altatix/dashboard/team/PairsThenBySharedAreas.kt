/*
 * When thenByDescending ties, the pair with more sharedAreas goes first: two tied pairs with 3 and
 * 1 shared areas sort 3 first.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamPair

class PairsThenBySharedAreas(private val thenByDescending: Comparator<TeamPair>) :
    Comparator<TeamPair> {
    override fun compare(a: TeamPair, b: TeamPair): Int {
        val previousCompare = thenByDescending.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.sharedAreas, a.sharedAreas)
    }
}
