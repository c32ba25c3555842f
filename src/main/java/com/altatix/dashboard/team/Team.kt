package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.TeamArea
import com.altatix.client.response.dashboard.TeamMember
import com.altatix.client.response.dashboard.TeamPair
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.client.response.dashboard.TeamSkill
import com.altatix.client.response.dashboard.TeamValue
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Buckets
import com.altatix.dashboard.Clock
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Ownership
import com.altatix.dashboard.Places
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.author.Footprint
import com.altatix.dashboard.chart.WorkMix
import com.altatix.dashboard.review.Domains
import com.altatix.dashboard.review.Rework
import java.time.LocalDate

/**
 * The team report: one row per member, the areas the team builds, the skills it has and the
 * pairs of members whose work overlaps.
 */
object Team {

    const val MAX = 12

    const val DEFAULT = 6

    /** The working day, and how many weekdays lead the clock grid. */
    private const val DAY_STARTS = 8
    private const val DAY_ENDS = 19
    private const val WEEKDAYS = 5

    /** The kinds of skill tracked. */
    internal val KINDS = listOf("language", "field", "layer")

    fun of(counted: Counted, map: CodeMap, members: List<Person>): TeamResponse {
        val places = Places.of(map)
        val buckets = Buckets(counted)
        // This maps each bucket start to its column in the activity array.
        val slot = buckets.starts.withIndex().associate { (i, start) -> start to i }
        val roster = members.mapTo(LinkedHashSet()) { it.id }

        // Commits per author in each area; a commit counts once per area however many of its
        // files land there.
        val touchers = HashMap<String, HashMap<String, Int>>()
        val areaOf = HashMap<String, String>()
        for (commit in counted.commits) {
            val author = counted.authors.key(commit)
            // The set makes each area count once per commit, and the module lookup is cached per
            // path.
            commit.files.mapTo(HashSet()) { file -> areaOf.getOrPut(file.pathNow) { places.module(file.pathNow) } }
                .forEach { area ->
                    touchers.getOrPut(area) { HashMap() }.merge(author, 1, Int::plus)
                }
        }

        val skills = LinkedHashMap<Pair<String, String>, Skill>()
        val shared = HashMap<String, Set<String>>()      // member → files they touched
        val mapped = HashMap<String, Set<String>>()      // member → areas of their footprint
        val team = members.map { person ->
            val authored = Authored(counted, person)
            val commits = authored.commits
            val activity = IntArray(buckets.starts.size)
            val mix = HashMap<String, Int>()
            val sizes = ArrayList<Int>(commits.size)
            val days = HashSet<LocalDate>()
            // Shared code is counted on the file as it stands now — an overlap survives a rename.
            val touched = HashSet<String>()
            // A code commit counts as tested when it also touches test files.
            var codeCommits = 0
            var tested = 0
            commits.forEach { commit ->
                val day = counted.day(commit.time)
                days += day
                // A day whose bucket start is not among the bucket starts is left out of the
                // activity counts.
                slot[buckets.start(day)]?.let { activity[it]++ }
                mix.merge(WorkMix.kind(commit, places), 1, Int::plus)
                sizes += commit.files.sumOf { it.added + it.removed }
                // Every file credits its lines to the author's language, field and layer skills.
                val categories = HashSet<String>()
                commit.files.forEach { file ->
                    val path = file.pathNow
                    touched += path
                    val category = places.category(path)
                    categories += category
                    val lines = file.added + file.removed
                    // Only code and test files credit a language; field and layer are credited for
                    // every file.
                    if (category == "code" || category == "test") {
                        map.files[path]?.language?.let { language ->
                            // The label shows the language with its first letter capitalized.
                            val name = language.replaceFirstChar { it.uppercase() }
                            skill("language", language, name, skills).add(person.id, lines)
                        }
                    }
                    Domains.of(path, places).let { skill("field", it.id, it.label, skills).add(person.id, lines) }
                    places.layer(path).let { skill("layer", it, places.layerLabel(it), skills).add(person.id, lines) }
                }
                // Any code file makes this a code commit, and any test file in the same commit
                // makes it tested.
                if ("code" in categories) {
                    codeCommits++
                    if ("test" in categories) tested++
                }
            }
            shared[person.id] = touched
            val time = Clock.of(commits)
            val footprint = Footprint.of(authored, map)
            mapped[person.id] = footprint.modules.mapTo(HashSet()) { it.id }
            val focused = footprint.modules.firstOrNull()
            TeamMember(
                person,
                activity.toList(),
                if (days.isEmpty()) 0.0 else Math.round(10.0 * commits.size / days.size) / 10.0,
                median(sizes),
                Ownership.percent(sizes.count { it <= Rework.SMALL }, sizes.size),
                WorkMix.KINDS.map { (id, label) -> TeamValue(id, label, Ownership.percent(mix[id] ?: 0, commits.size)) },
                Ownership.percent(tested, codeCommits),
                time.cells,
                time.busiestDay,
                time.busiestHour,
                time.weekend,
                Ownership.percent(afterHours(time.cells), commits.size),
                medianHour(time.cells),
                time.offsets,
                footprint.modules.size,
                footprint.soleAreas,
                footprint.topAreas,
                // How much of the member's work sits in their main area, and which area that is.
                Ownership.percent(focused?.commits ?: 0, commits.size),
                focused?.label,
            )
        }

        // Areas: who builds them. An area stays only if a listed member touched it.
        val areas = touchers.mapNotNull { (area, by) ->
            val kept = by.filterKeys { it in roster }
            // Only the member filter decides whether the area is kept; an area touched only by
            // outsiders is dropped.
            if (kept.isEmpty()) return@mapNotNull null
            // The total, the ranking and the top author count every author, not just listed
            // members, so outsiders still weigh on the bus factor.
            val total = by.values.sum()
            val ranked = by.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            // Bus factor by volume: how many people it takes to reach half the area's commits.
            var covered = 0
            // The side effect in the predicate accumulates a running sum over authors ranked by
            // commits. Since the sum reaches the total at the last entry, a match is always found.
            // For example, commits 5, 3 and 2 give a total of 10; the first author alone reaches
            // 10, so half is 1.
            val half = ranked.indexOfFirst { covered += it.value; covered * 2 >= total } + 1
            val top = ranked.first().key
            TeamArea(
                area, places.moduleLabel(area),
                area.takeIf { it.isNotEmpty() },
                total, by.size, half,
                top, counted.authors.name(top),
                kept,
            )
        }.sortedWith(compareByDescending<TeamArea> { it.by.values.sum() }.thenByDescending { it.commits }.thenBy { it.id })

        // Overlap between two members, counted twice: in the files they edit and in the areas
        // of their footprints. A pair can share one without the other.
        val pairs = members.indices.flatMap { i ->
            ((i + 1) until members.size).mapNotNull { j ->
                val a = members[i].id
                val b = members[j].id
                val files = shared.getValue(a).count { it in shared.getValue(b) }
                val modules = mapped.getValue(a).count { it in mapped.getValue(b) }
                // A pair is kept when it shares either files or areas.
                if (files == 0 && modules == 0) null else TeamPair(a, b, files, modules)
            }
        }.sortedWith(
            compareByDescending<TeamPair> { it.sharedFiles }.thenByDescending { it.sharedAreas }
                .thenBy { it.a }.thenBy { it.b },
        )

        // Skills are sorted in the order of KINDS, then by total lines across people.
        val skillList = skills.values.map { TeamSkill(it.kind, it.id, it.label, it.lines) }
            .sortedWith(compareBy<TeamSkill> { KINDS.indexOf(it.kind) }.thenByDescending { s -> s.lines.values.sum() }.thenBy { it.id })

        return TeamResponse(
            counted.covers,
            buckets.bucket,
            buckets.starts.map(buckets::millis),
            team,
            counted.people.size,
            areas,
            skillList,
            pairs,
            Moves.of(team, areas, skillList, areaLanguages(counted, places, map, areas.mapTo(HashSet()) { it.id })),
        )
    }

    /** Lines written per person for one skill. */
    private class Skill(val kind: String, val id: String, val label: String, val lines: LinkedHashMap<String, Int> = LinkedHashMap()) {
        fun add(person: String, n: Int) { lines.merge(person, n, Int::plus) }
    }

    /**
     * The first label seen for a kind and id pair is kept; later labels are ignored.
     */
    private fun skill(kind: String, id: String, label: String, all: LinkedHashMap<Pair<String, String>, Skill>): Skill =
        all.getOrPut(kind to id) { Skill(kind, id, label) }

    /** The language with the most changed lines in each of the given areas. */
    private fun areaLanguages(counted: Counted, places: Places, map: CodeMap, areas: Set<String>): Map<String, String> {
        val lines = HashMap<String, HashMap<String, Int>>()
        counted.commits.forEach { commit ->
            commit.files.forEach { file ->
                val area = places.module(file.pathNow)
                if (area in areas) {
                    map.files[file.pathNow]?.let {
                        // A file with no language is skipped, along with its lines. An area with
                        // no such files is absent from the result.
                        val language = it.language ?: return@forEach
                        lines.getOrPut(area) { HashMap() }.merge(language, file.added + file.removed, Int::plus)
                    }
                }
            }
        }
        // Ties are broken by language name, so the choice is stable.
        return lines.mapValues { (_, by) -> by.entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key }).first().key }
    }

    /**
     * For an even count this takes the upper middle value: sizes 1, 2, 3, 4 give 3.
     */
    private fun median(values: List<Int>): Int = if (values.isEmpty()) 0 else values.sorted()[values.size / 2]

    /** Commits on weekdays made outside the working day. */
    private fun afterHours(cells: List<List<Int>>): Int = (0 until WEEKDAYS).sumOf { day ->
        cells[day].withIndex().sumOf { (hour, n) -> if (hour in DAY_STARTS until DAY_ENDS) 0 else n }
    }

    /** The hour by which half of the commits are made; null when there are none. */
    private fun medianHour(cells: List<List<Int>>): Int? {
        val byHour = (0 until 24).map { hour -> cells.sumOf { it[hour] } }
        val total = byHour.sum()
        if (total == 0) return null
        var seen = 0
        // This is the first hour where the running count reaches half the total. For example,
        // hourly counts of 1, 1 and 2 give 1 at hour 1, not yet half of 4, and 2 at hour 1, so the
        // answer is 1.
        return byHour.indexOfFirst { seen += it; seen * 2 >= total }
    }
}
