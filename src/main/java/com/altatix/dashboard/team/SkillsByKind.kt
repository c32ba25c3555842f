package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamSkill

/** A skill's rank in the fixed [Team.KINDS] order; a kind we don't know sorts first. */
class SkillsByKind : Comparator<TeamSkill> {
    override fun compare(a: TeamSkill, b: TeamSkill): Int {
        // indexOf gives -1 for a kind missing from Team.KINDS. Such a skill sorts before every
        // known kind, and two unknown kinds tie.
        val ai = Team.KINDS.indexOf(a.kind)
        val bi = Team.KINDS.indexOf(b.kind)
        return compareValues(ai, bi)
    }
}
