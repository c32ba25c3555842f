/*
 * When thenByDescending ties, the skill whose lines values sum higher goes first: sums of 40 and
 * 25 put 40 before 25.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamSkill

class SkillsThenByLines(private val thenByDescending: Comparator<TeamSkill>) :
    Comparator<TeamSkill> {
    override fun compare(a: TeamSkill, b: TeamSkill): Int {
        val previousCompare = thenByDescending.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(b.lines.values.sum(), a.lines.values.sum())
    }
}
