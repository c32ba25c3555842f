/*
 * Breaks ties of thenBy by skill id, lowest first, so skills of equal rank keep a fixed order.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamSkill

class SkillsThenById(private val thenBy: Comparator<TeamSkill>) : Comparator<TeamSkill> {
    override fun compare(a: TeamSkill, b: TeamSkill): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}
