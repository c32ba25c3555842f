/*
 * Turns one author's commit history into nine scores, each rounded and clamped to 1–100, and sets
 * each beside the team's median for the same score. `of` rejects authors with too few commits,
 * then runs `raw`, clamps each value, attaches medians and averages the measurable scores into an
 * overall. `raw` is the single source for both the author's numbers and the medians: `teamMedians`
 * calls it for every eligible teammate. The lazy values `teamTests`, `hottest` and `teamMedians`
 * are built once per instance and reused for every author scored afterwards.
 */
package com.altatix.dashboard.review

import com.altatix.client.response.dashboard.AuthorScoresResponse
import com.altatix.client.response.dashboard.HotSpot
import com.altatix.client.response.dashboard.ReviewEvidence
import com.altatix.client.response.dashboard.Score
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.DashboardManager
import com.altatix.dashboard.HotSpots
import com.altatix.dashboard.Places
import com.altatix.dashboard.TestsWithChange
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.author.Collaborators
import com.altatix.dashboard.author.Footprint
import com.altatix.dashboard.author.Impact
import com.altatix.dashboard.author.WorkKinds
import com.altatix.git.GitCommit

import java.time.temporal.ChronoUnit
import java.util.Locale

import kotlin.math.roundToInt

/**
 * An author's scores, each from 1 to 100 and each shown next to the team's median for the same
 * score, with a few commits, areas, files or people cited as examples.
 */
class Scores(
    private val counted: Counted,
    private val map: CodeMap,
    private val rework: Rework,
) {
    /**
     * Built once from the code map; `untested` uses it to sort each changed path into a category
     * such as code or test.
     */
    private val places = Places.of(map)

    /** The team's share of code-changing commits that also change a test. */
    private val teamTests: Int by lazy { TestsWithChange.of(counted, map).share }

    /** The codebase's 15 hottest files. */
    private val hottest: List<HotSpot> by lazy {
        // Every author's Impact score is measured against this one shared list, so their scores
        // can be compared.
        HotSpots.of(counted, map, DashboardManager.HOT_SPOTS).spots
    }

    /** The team's median per score, from at most TEAM authors with at least MIN_COMMITS commits. */
    private val teamMedians: Map<String, Int?> by lazy {
        // `take(TEAM)` keeps the first eligible people in `counted.people` order, so that order
        // decides who joins the sample; the first read runs `raw` once per candidate.
        val all = counted.people
            .filter { it.commits >= MIN_COMMITS }
            .take(TEAM)
            .map { candidate -> raw(Authored(counted, candidate)).associate { it.id to it.value?.let(::clamp) } }

        // Takes the upper middle value: [40, 60, 70, 90] gives index 2, so 70, and [10, 20, 30]
        // gives 20. Nulls are dropped first, and an id with no measured value gets no median.
        all.flatMap { it.keys }.distinct().mapNotNull { id ->
            val values = all.mapNotNull { it[id] }.sorted()
            if (values.isEmpty()) null else id to values[values.size / 2]
        }.toMap()
    }

    fun of(authored: Authored): AuthorScoresResponse {
        // Returns only a note here, so neither `raw` nor the lazy medians run for such authors.
        if (authored.commits.size < MIN_COMMITS) {
            return AuthorScoresResponse(
                coverage = counted.covers,
                person = authored.person,
                note = "Fewer than $MIN_COMMITS commits in this range: too few to score.",
            )
        }

        // A null raw value stays null, meaning not measurable, rather than being clamped to 1.
        val scores = raw(authored).map { raw ->
            Score(
                id = raw.id,
                title = raw.title,
                score = raw.value?.let(::clamp),
                why = raw.why,
                teamMedian = teamMedians[raw.id],
                evidence = raw.evidence,
            )
        }

        // Only measured scores feed the overall, so an unmeasurable score neither counts nor drags
        // the average down.
        return AuthorScoresResponse(
            coverage = counted.covers,
            person = authored.person,
            overall = overall(scores.mapNotNull { it.score }),
            scores = scores,
        )
    }

    /** null when too few scores are measurable to average. */
    fun overall(given: List<Int>): Int? =
        if (given.size < MIN_SCORES) null else given.average().roundToInt().coerceIn(1, 100)

    /**
     * `roundToInt` rounds halves up, then out-of-range results are pinned: 0.4 becomes 1, -20
     * becomes 1 and 104.6 becomes 100.
     */
    private fun clamp(value: Double): Int = value.roundToInt().coerceIn(1, 100)

    // The nine scores before clamping. Shared by the displayed scores and the team's medians,
    // so both are built from the same numbers.
    private fun raw(authored: Authored): List<Raw> {
        // Per-author rework counts keyed by person id. These give written, churned, fixed and
        // reverted lines and commits, plus the assistant-related counts.
        val r = rework.tally(authored.person.id)
        val commits = authored.commits
        // Reading `teamTests` here is what first builds the team testing share.
        val kinds = WorkKinds.of(authored, map, teamTests)
        val area = Footprint.of(authored, map)
        val impact = Impact.of(authored, map, hottest = hottest)
        val pairs = Collaborators.of(authored, map)
        // Per-commit rework rows for this author; Durability and Reliability cite from these rows
        // rather than from raw commits.
        val assisted = rework.reworked(authored)
        val rhythm = consistency(authored)

        // For example, modules at (12 of 40) and (3 of 20) commits give 15 of 60, so Ownership is
        // 25.
        val ownedCommits = area.modules.sumOf { it.commits }
        val touchedCommits = area.modules.sumOf { it.areaCommits }

        // Commits that change code but no test.
        fun untested(commit: GitCommit): Boolean {
            // Categories come from each file's current path and go into a set, so one code file
            // plus one test file marks the commit as tested.
            val changed = commit.files.map { places.category(it.pathNow) }.toHashSet()
            return "code" in changed && "test" !in changed
        }

        // The list order is the display order. Each `id` is the key that joins a score to its team
        // median.
        return listOf(
            // 1. The durability of what was written.
            Raw(
                DURABILITY, "Durability",
                if (r.written > 0) 100.0 * (1 - r.churn30.toDouble() / r.written) else null,
                "${n(r.churn30)} of the ${n(r.written)} lines they wrote were rewritten within 30 days " +
                    "by commits that are not fixes.",
                assisted.filter { it.reworked > it.fixed }.take(EXAMPLES).map {
                    // Durability is 100 × (1 − churn30 / written): 30 of 200 lines gives 85.
                    // Examples are only commits where more lines were reworked than fixed.
                    cite(it.sha, it.parent, it.subject, "${it.reworked} of ${it.written} lines rewritten")
                },
            ),
            // 2. Did it hold up.
            Raw(
                RELIABILITY, "Reliability",
                if (r.written > 0) 100.0 * (1 - minOf(1.0, (4.0 * r.fixed / r.written) + r.reverted.toDouble() / r.commits))
                else null,
                "${n(r.fixed)} of the ${n(r.written)} lines they wrote were later changed by commits labelled " +
                    "as fixes; ${n(r.reverted)} of their ${n(r.commits)} commits were reverted.",
                assisted.filter { it.fixed > 0 }.sortedByDescending { it.fixed }.take(EXAMPLES).map {
                    // Reliability counts each fixed line four times and caps the penalty at 1.
                    // With 10 fixed of 200 lines and 1 of 20 commits reverted, 0.2 + 0.05 gives
                    // 75.
                    cite(it.sha, it.parent, it.subject, "${it.fixed} lines changed by fixes")
                },
            ),
            // 3. Testing.
            Raw(
                TESTING, "Testing",
                if (kinds.codeCommits > 0) kinds.testShare else null,
                "${n(kinds.withTests)} of their ${n(kinds.codeCommits)} commits that change code also change a test.",
                commits.filter(::untested).sortedByDescending { it.added }.take(EXAMPLES).map {
                    // Testing uses the share from `WorkKinds` directly. The examples are the
                    // untested code commits, largest first.
                    cite(it, "${it.added} lines added, no test in the commit")
                },
            ),
            // 4. Craft: small and self-describing, half one, half the other.
            Raw(
                CRAFT, "Craft",
                (50.0 * r.small / r.commits) + (50.0 * r.telling / r.commits),
                "${n(r.small)} of their ${n(r.commits)} commits change at most 400 lines; ${n(r.telling)} " +
                    "have a subject that says what changed.",
                commits.filter { it.added + it.removed > Rework.SMALL || !Marks.telling(it.subject) }
                    .sortedByDescending { it.added + it.removed }.take(EXAMPLES).map {
                        // Craft splits 50/50: 16 small and 10 telling subjects out of 20 commits
                        // give 40 + 25 = 65. Examples are oversized or vague commits, largest
                        // first; the note about the subject is added only when it is vague.
                        cite(it, "${it.added + it.removed} lines changed" +
                            if (Marks.telling(it.subject)) "" else ", a subject that does not say what")
                    },
            ),
            // 5. Their share of the commits in the modules they work in.
            Raw(
                OWNERSHIP, "Ownership",
                if (touchedCommits > 0) 100.0 * ownedCommits / touchedCommits else null,
                "Across the ${n(area.modules.size)} modules they work in, ${n(ownedCommits)} of the " +
                    "${n(touchedCommits)} commits are theirs.",
                area.modules.take(EXAMPLES).map {
                    // An empty module path is sent as a null target.
                    ReviewEvidence("area", it.label, it.path?.takeIf { path -> path.isNotEmpty() },
                        value = "${it.commits} of ${it.areaCommits} commits")
                },
            ),
            // 6. How many of the codebase's hottest files they work in.
            Raw(
                IMPACT, "Impact",
                if (impact.hotTotal > 0) 100.0 * impact.hotTouched / impact.hotTotal else null,
                "They work in ${n(impact.hotTouched)} of the codebase's ${n(impact.hotTotal)} hottest files.",
                impact.spots.take(EXAMPLES).map {
                    // The label is just the file name; the full path stays as the target.
                    ReviewEvidence("file", it.path.substringAfterLast('/'), it.path,
                        value = "${it.changes} of ${it.allChanges} changes, ${it.fanIn} dependents")
                },
            ),
            // 7. Working alone or in company.
            Raw(
                COLLABORATION, "Collaboration",
                if (counted.people.size > 1 && pairs.files > 0) 100.0 * (pairs.files - pairs.aloneFiles) / pairs.files
                else null,
                if (counted.people.size > 1)
                    "${n(pairs.files - pairs.aloneFiles)} of the ${n(pairs.files)} files they changed were " +
                        "also changed by someone else."
                else "Nobody else committed in this range.",
                pairs.people.take(EXAMPLES).map {
                    // Collaboration is null when only one person committed. With 40 files changed,
                    // 10 of them alone, the score is 75.
                    ReviewEvidence("person", it.name, it.id, value = "${it.sharedFiles} shared files")
                },
            ),
            // 8. Consistency.
            Raw(
                CONSISTENCY, "Consistency",
                rhythm.first, rhythm.second,
            ),
            // 9. Discipline with an assistant: testing and durability of assistant-helped commits.
            Raw(
                AI, "AI discipline",
                if (r.aiCommits >= MIN_AI && r.aiWritten > 0)
                    listOfNotNull(
                        if (r.aiCode > 0) 100.0 * r.aiTested / r.aiCode else null,
                        100.0 * (1 - minOf(1.0, r.aiReworked.toDouble() / r.aiWritten)),
                    ).average() else null,
                if (r.aiCommits == 0) "No commit of theirs says an assistant helped write it."
                else "${n(r.aiCommits)} of their ${n(r.commits)} commits say an assistant helped; " +
                    "${n(r.aiTested)} of the ${n(r.aiCode)} that change code change a test, and " +
                    "${n(r.aiReworked)} of their ${n(r.aiWritten)} lines were rewritten.",
                commits.filter { it.sha in rework.assistants }.sortedByDescending { it.added }.take(EXAMPLES).map {
                    // AI discipline averages the tested share, skipped when no assistant commit
                    // changes code, with the durability of assistant-written lines. For example, 2
                    // of 4 tested gives 50 and 30 of 100 reworked gives 70, so the score is 60.
                    cite(it, "${rework.assistants[it.sha]}, ${it.added} lines added")
                },
            ),
        )
    }

    /**
     * Consistency: the share of the range's weeks (or its days, for a range under 28 days) in
     * which they committed.
     */
    private fun consistency(authored: Authored): Pair<Double?, String> {
        // The range starts at the history's `since`, or failing that at the earliest commit. With
        // neither, the score is null.
        val end = counted.day(counted.now)
        val since = counted.history.since ?: counted.commits.minOfOrNull { it.time }
        val start = since?.let { counted.day(it) } ?: return null to "No commits."

        // The span counts both ends, so a start and end on the same day give a span of 1.
        val span = ChronoUnit.DAYS.between(start, end) + 1
        val present = authored.commits.map { counted.day(it.time) }.toHashSet()

        // A 10-day range with commits on 4 distinct days scores 40.
        return if (span < 28) {
            (100.0 * present.size / span) to
                "They committed on ${n(present.size)} of the range's ${n(span)} days."
        } else {
            // Weeks round up: a 30-day span gives 5. Commits are bucketed by day offset divided by
            // 7, so day 29 falls in week 4, the last bucket.
            val weeks = (span + 6) / 7
            val weeksPresent = authored.commits
                .map { ChronoUnit.DAYS.between(start, counted.day(it.time)) / 7 }
                .toHashSet()
                .size
            (100.0 * weeksPresent / weeks) to
                "They committed in ${n(weeksPresent)} of the range's ${n(weeks)} weeks."
        }
    }

    /**
     * Cites a commit by its first parent, or null for a commit with no parent.
     */
    private fun cite(
        commit: GitCommit,
        count: String,
    ): ReviewEvidence = ReviewEvidence(
        type = "commit", label = commit.subject, target = commit.sha,
        parent = commit.parents.firstOrNull(), value = count,
    )

    /**
     * Takes the fields directly, for rework rows that are not `GitCommit`s.
     */
    private fun cite(
        sha: String,
        parent: String?,
        subject: String,
        count: String,
    ): ReviewEvidence =
        ReviewEvidence(type = "commit", label = subject, target = sha, parent = parent, value = count)

    /**
     * A null `value` means the score could not be measured. Consistency passes no evidence and
     * relies on the empty default.
     */
    private class Raw(
        val id: String,
        val title: String,
        val value: Double?,
        val why: String,
        val evidence: List<ReviewEvidence> = emptyList(),
    )

    /**
     * These ids key both `Score.id` and the team medians map.
     */
    companion object {
        const val DURABILITY = "durability"
        const val RELIABILITY = "reliability"
        const val TESTING = "testing"
        const val CRAFT = "craft"
        const val OWNERSHIP = "ownership"
        const val IMPACT = "impact"
        const val COLLABORATION = "collaboration"
        const val CONSISTENCY = "consistency"
        const val AI = "ai"

        /** The fewest commits an author needs to be scored. */
        const val MIN_COMMITS = 5

        /** The fewest assistant-helped commits the discipline score is measured from. */
        const val MIN_AI = 3

        /** The fewest measurable scores worth averaging into an overall. */
        const val MIN_SCORES = 4

        /** Examples cited per score. */
        const val EXAMPLES = 3

        /** The most authors the team's medians are read from. */
        const val TEAM = 50

        // Uses US grouping in every default locale, so 12345 always prints as "12,345".
        private fun n(value: Long): String = String.format(Locale.US, "%,d", value)

        private fun n(value: Int): String = n(value.toLong())
    }
}
