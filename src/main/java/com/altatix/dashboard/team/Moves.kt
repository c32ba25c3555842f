package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamArea
import com.altatix.client.response.dashboard.TeamMember
import com.altatix.client.response.dashboard.TeamMove
import com.altatix.client.response.dashboard.TeamSkill

/** Suggested team moves derived from the compared members, their areas and skills. */
object Moves {
    const val MIN_AREA = 3            // skip areas that are barely changed
    const val OVERLAP_SHARE = 30      // a member counts as "carrying" an area at this share
    const val MIN_OVERLAP_AREA = 6    // overlap starts only for areas with a real workload
    const val LOAD_TIMES = 2          // "large share of the team" = twice the median commits
    const val SPREAD_MODULES = 6
    const val SPREAD_FOCUS = 25

    /**
     * @param languages area id to the language most of that area's changes are in.
     *        When an area has a single owner, the strongest other writer of that
     *        language is suggested to cover for them.
     */
    fun of(
        members: List<TeamMember>,
        areas: List<TeamArea>,
        skills: List<TeamSkill>,
        languages: Map<String, String>,
    ): List<TeamMove> {
        if (members.isEmpty()) return emptyList()
        val name = members.associate { it.person.id to it.person.name }
        val out = mutableListOf<TeamMove>()

        // Cover: areas only one member changed, with bus factor 1.
        for (area in areas.filter {
            // The containsKey check guarantees the getValue(owner) call below cannot throw when
            // top is missing from by.
            it.commits >= MIN_AREA && it.by.size == 1 && it.busFactor == 1 && it.by.containsKey(it.top)
        }) {
            val owner = area.top
            val lang = languages[area.id]
            val skill = lang?.let { id ->
                skills.firstOrNull { it.kind == "language" && it.id == id }
            }
            // Excludes the owner and writers with zero lines; null when the area has no language
            // or no matching language skill, and the cover move is still added.
            val strongest = skill?.lines?.entries?.filter { it.key != owner && it.value > 0 }
                ?.maxByOrNull { it.value }?.key
            val ownerName = name[owner] ?: area.topName
            val why = buildString {
                append("Only $ownerName of those compared changed ${area.label} in this range ")
                append("(${area.by.getValue(owner)} of its ${area.commits} commits).")
                if (strongest != null) {
                    val onLang = strongest.let { name[it] }
                    append(" $onLang writes the most ${skill?.label} ")
                    append("of the rest, the language of most of its changes.")
                }
            }
            // listOfNotNull drops the suggested partner when none was found, leaving only the
            // owner.
            out += TeamMove("cover", "Pair someone on ${area.label}", why, listOfNotNull(owner, strongest), area.id, area.label, area.path)
        }

        // Overlap: one area carried by two or more members.
        for (area in areas.filter { it.commits >= MIN_OVERLAP_AREA }) {
            // Integer form of value/commits >= 30%, avoiding division: with 10 commits, 3 or more
            // qualify.
            val carriers = area.by.filter { it.value * 100 >= area.commits * OVERLAP_SHARE }
                .entries.sortedByDescending { it.value }
            if (carriers.size >= 2) {
                val who = carriers.joinToString(" and ") { "${name[it.key]} (${it.value})" }
                out += TeamMove("overlap", "${carriers.size} people carry ${area.label}",
                    "$who each made $OVERLAP_SHARE% or more of its ${area.commits} commits. One could move where fewer people know the code.",
                    carriers.map { it.key }, area.id, area.label, area.path)
            }
        }

        // Load: members with at least LOAD_TIMES the median commits.
        if (members.size >= 3) {
            // Takes the upper middle for even sizes: commits 2, 4, 6, 8 give a median of 6.
            val median = members.map { it.person.commits }.sorted().let { it[it.size / 2] }
            // Without median > 0, a zero median would flag every member, since any count is at
            // least 0.
            for (m in members.filter { median > 0 && it.person.commits >= LOAD_TIMES * median }) {
                out += TeamMove("load", "${m.person.name} carries a large share",
                    "${m.person.commits} commits against a median of $median among those compared, in ${m.modules} modules (${m.sole} only they changed).",
                    listOf(m.person.id))
            }
        }

        // Spread: touches many modules and no main area.
        for (m in members.filter { it.modules >= SPREAD_MODULES && it.focus < SPREAD_FOCUS }) {
            out += TeamMove("spread", "${m.person.name} is spread thin",
                "Their commits touch ${m.modules} modules and the busiest, ${m.focusArea}, has only ${m.focus}% of them: a lot of switching between areas.",
                listOf(m.person.id))
        }
        // Moves keep section order: cover, overlap, load, then spread.
        return out
    }
}
