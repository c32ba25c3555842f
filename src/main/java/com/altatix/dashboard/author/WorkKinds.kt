package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.ExpertiseArea
import com.altatix.client.response.dashboard.WorkKind
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Ownership
import com.altatix.dashboard.Places
import com.altatix.dashboard.TestsWithChange
import com.altatix.dashboard.chart.WorkMix

/**
 * How one person's work moves: their changed lines by kind of work ([WorkMix.kind]), how often
 * their code commits bring a test, the files they created, changed and deleted, and the areas
 * they changed most with the files they changed most there.
 */
object WorkKinds {
    /** Most areas listed as expertise. */
    const val AREAS = 5

    /** Most files listed per expertise area. */
    const val FILES = 3

    /**
     * Passing teamTests avoids recounting the whole team when several people are built from the
     * same counted history.
     */
    fun of(
        authored: Authored,
        map: CodeMap,
        /** Everyone's share of code commits that also change a test; computed here when absent. */
        teamTests: Int = TestsWithChange.of(authored.counted, map).share,
    ): AuthorWorkResponse {
        val places = Places.of(map)

        var codeCommits = 0
        var withTests = 0
        val kinds = HashMap<String, Tally>()
        val areas = HashMap<String, Tally>()
        val created = HashSet<String>()
        val deleted = HashSet<String>()
        val touched = HashSet<String>()
        for (commit in authored.commits) {
            // Categories are collected into a set, so a commit with many code files still counts
            // once.
            val categories = commit.files.mapTo(HashSet()) { places.category(it.pathNow) }
            // Only commits touching code are counted here. A test-only commit counts toward
            // neither number.
            if ("code" in categories) {
                codeCommits++
                if ("test" in categories) withTests++
            }
            // A commit falls under exactly one kind, which WorkMix.kind decides from the whole
            // commit.
            val kind = kinds.getOrPut(WorkMix.kind(commit, places)) { Tally() }
            // Entries are grouped by current path. A file listed twice in one commit has its lines
            // summed and adds one commit to its count.
            for ((path, changes) in commit.files.groupBy { it.pathNow }) {
                val added = changes.sumOf { it.added }
                val removed = changes.sumOf { it.removed }
                kind.add(path, added, removed)
                areas.getOrPut(places.module(path)) { Tally() }.add(path, added, removed)
                touched += path
                // A file created and deleted within the range counts in both sets, and it is left
                // out of changedFiles.
                if (changes.any { it.status == "added" }) created += path
                if (changes.any { it.status == "deleted" }) deleted += path
            }
        }

        // Each kind's percent is its added plus removed lines over this total.
        val lines = kinds.values.sumOf { it.added + it.removed }
        val labels = WorkMix.KINDS.toMap()
        // A kind id with no label in WorkMix.KINDS is shown by its id.
        val work = kinds.map { (id, tally) ->
            WorkKind(
                id,
                labels[id] ?: id,
                Ownership.percent(tally.added + tally.removed, lines),
                tally.files.size,
                tally.added,
                tally.removed,
            )
        }.sortedWith(
            KindsThenById(KindsBySize<WorkKind>())
        )

        // All areas are built and sorted before only the largest AREAS are kept.
        val expertise = areas.map { (id, tally) ->
            val files = tally.files.keys.sortedWith(
                FilesThenByName(
                    FilesByCount<String>(tally.files)
                )
            )
            // Files are sorted by commit count and then by name, before only the first FILES are
            // kept.
            ExpertiseArea(id, places.moduleLabel(id), tally.added, tally.removed, files.take(FILES))
        }.sortedWith(
            AreasThenById(AreasBySize<ExpertiseArea>())
        ).take(AREAS)

        // testShare is a percent with one decimal. For example, 7 of 9 code commits gives
        // round(777.8) / 10 = 77.8. With no code commits it is 0.0.
        return AuthorWorkResponse(
            covers = authored.counted.covers,
            person = authored.person,
            kinds = work,
            codeCommits = codeCommits,
            withTests = withTests,
            testShare = if (codeCommits == 0) 0.0 else Math.round(1000.0 * withTests / codeCommits) / 10.0,
            teamTestShare = teamTests,
            newFiles = created.size,
            changedFiles = (touched - created - deleted).size,
            deletedFiles = deleted.size,
            expertise = expertise,
        )
    }

    /** Lines added and removed, and each file's count of commits changing it. */
    private class Tally(
        var added: Int = 0,
        var removed: Int = 0,
        val files: HashMap<String, Int> = HashMap(),
    ) {
        fun add(path: String, added: Int, removed: Int) {
            this.added += added
            this.removed += removed
            // This counts commits, not lines, because add runs once per path per commit.
            files.merge(path, 1, Int::plus)
        }
    }
}
