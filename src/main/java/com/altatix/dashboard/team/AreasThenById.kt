/*
 * Breaks ties of thenBy by area id, lowest first, so tied areas keep a fixed order.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamArea

class AreasThenById(private val thenBy: Comparator<TeamArea>) : Comparator<TeamArea> {
    override fun compare(a: TeamArea, b: TeamArea): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}
