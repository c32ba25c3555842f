/*
 * When thenByDescending ties, the area with more commits goes first: two tied areas with 7 and 4
 * commits sort 7 first.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamArea

class AreasThenByCommits(private val thenByDescending: Comparator<TeamArea>) :
    Comparator<TeamArea> {
    override fun compare(a: TeamArea, b: TeamArea): Int {
        val previousCompare = thenByDescending.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.commits, a.commits)
    }
}
