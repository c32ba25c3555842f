package com.altatix.dashboard.review

import com.altatix.client.response.dashboard.AuthorReworkResponse
import com.altatix.client.response.dashboard.ReworkedCommit
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Ownership
import com.altatix.dashboard.Places
import com.altatix.dashboard.author.Authored
import com.altatix.git.GitCommit
import com.altatix.git.GitRemoval

/**
 * Every figure of [AuthorReworkResponse], taken from one pass over the counted commits and one over
 * their removals: [GitRemoval.origin] pins a removed line to the commit that wrote it.
 *
 * Rework is credited to the *writer*.
 */
class Rework(
    private val counted: Counted,
    private val lineage: Map<String, List<GitRemoval>?>,
    map: CodeMap,
) {

    private val places = Places.of(map)
    private val bySha = counted.commits.associateBy { it.sha }

    /**
     * One commit's lines that later commits redid. [firstAfter] is the days from the commit
     * to the earliest rework of it.
     */
    class Outcome(
        var reworked: Int = 0,
        var byOthers: Int = 0,
        var fixed: Int = 0,
        var firstAfter: Long? = null,
    )

    /** One person's figures. */
    class Tally {
        var commits = 0      // counted commits
        var written = 0      // lines they added

        var reworked = 0     // of theirs, redone
        var bySelf = 0       // of it, redone by themselves
        var byOthers = 0     // of it, redone by others
        var within7 = 0      // of the rework, redone within a week
        var within30 = 0     // of the rework, redone within a month

        var fixed = 0        // of the rework, redone by fix commits
        var churn30 = 0      // otherwise redone within 30 days
        var reworksOthers = 0 // lines of other people's code they redid
        var fixesOthers = 0   // of those, redone by fix commits
        var fixCommits = 0   // their fix commits
        var reverted = 0     // their reverted commits

        /** Assistant-marked commits versus the rest. */
        var aiCommits = 0
        var aiWritten = 0
        var aiReworked = 0
        var aiCode = 0   // of their assistant commits: touches code
        var aiTested = 0 // ...and tests as well
        var otherWritten = 0
        var otherReworked = 0
        var otherCode = 0  // of their other commits: touches code
        var otherTested = 0 // ...and tests as well
        var small = 0       // commits of at most SMALL lines changed
        var telling = 0     // commits with a telling subject

        /** Assistants seen on their commits. */
        val tools = LinkedHashSet<String>()
    }

    /** Per person; every author of a counted commit has one. */
    val tallies: HashMap<String, Tally> = HashMap()

    /** Per commit whose lines were reworked. */
    val outcomes: HashMap<String, Outcome> = HashMap()

    /** Assistant per assistant-marked commit. */
    val assistants: HashMap<String, String> = HashMap()

    /** Counted commits whose removals were traced. */
    val traced: Int = counted.commits.count { lineage[it.sha] != null }

    /** Counted commits present in the lineage but left untraced. */
    val skipped: Int = counted.commits.count { lineage.containsKey(it.sha) && lineage[it.sha] == null }

    /** The team's own figure: every line they wrote, and the part of them rework took back. */
    var teamWritten: Long = 0
        private set

    var teamReworked: Long = 0
        private set

    /**
     * Team totals are summed as Long, then clamped to Int.MAX_VALUE only when handed to percent.
     */
    val teamShare: Int get() = Ownership.percent(value = teamReworked.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), total = teamWritten.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    /**
     * An unknown person gets a fresh zeroed Tally, which is not stored.
     */
    fun tally(person: String): Tally = tallies[person] ?: Tally()

    init {
        val reverted = HashSet<String>()

        // What each person wrote, and whether an assistant was marked on it
        for (commit in counted.commits) {
            val owner = counted.authors.key(commit)
            val tally = tallies.getOrPut(owner) { Tally() }
            val touched = commit.files.mapTo(HashSet()) { places.category(it.pathNow) }
            val product = "code" in touched
            // Tests count only on commits that also touch code, so aiTested never exceeds aiCode
            // and otherTested never exceeds otherCode.
            val tests = product && "test" in touched
            val assistant = Marks.assistant(commit)
            tally.commits++
            tally.written += commit.added
            teamWritten += commit.added
            // The limit is inclusive: 300 added plus 100 removed makes 400, which is still small.
            if (commit.added + commit.removed <= SMALL) tally.small++
            if (Marks.telling(commit.subject)) tally.telling++
            if (Marks.fix(commit)) tally.fixCommits++
            Marks.reverts(commit)?.let(reverted::add)
            // A commit counts as reverted only if its subject was recorded by a revert seen
            // earlier in counted.commits, and only if it is not itself a revert. Each recorded
            // subject is removed once matched, so it pairs with one commit only.
            if (commit.subject in reverted && Marks.reverts(commit) == null) {
                tally.reverted++
                reverted.remove(commit.subject)
            }

            if (assistant != null) {
                assistants[commit.sha] = assistant
                tally.tools.add(assistant)
                tally.aiCommits++
                tally.aiWritten += commit.added
                if (product) tally.aiCode++
                if (tests) tally.aiTested++
            } else {
                tally.otherWritten += commit.added
                if (product) tally.otherCode++
                if (tests) tally.otherTested++
            }
        }

        // What was taken back from the code each person wrote, and by whom
        for (commit in counted.commits) {
            // No entry, or a null entry, means the commit's removals were not traced, so it adds
            // no rework.
            val removals = lineage[commit.sha] ?: continue
            val remover = counted.authors.key(commit)
            val fix = Marks.fix(commit)

            for (removal in removals) {
                // Lines whose writer lies outside the counted commits are dropped, so they add to
                // no one's rework and not to teamReworked.
                val origin = bySha[removal.origin] ?: continue // origin is not a counted commit
                val owner = counted.authors.key(origin)
                // getValue cannot miss here: origin is a counted commit, and the first pass made a
                // tally for the author of every counted commit.
                val tally = tallies.getValue(owner)
                // DAY is in milliseconds, so commit.time is taken as epoch milliseconds. Integer
                // division floors, so a rework 36 hours after its origin has a delay of 1. A
                // rework timed before its origin is clamped to 0 rather than going negative.
                val delay = ((commit.time - origin.time) / DAY).coerceAtLeast(0)
                tally.reworked += removal.lines
                teamReworked += removal.lines
                // Every reworked line is credited to exactly one of bySelf or byOthers. Anything
                // within 7 days also counts toward within30.
                if (remover == owner) tally.bySelf += removal.lines else tally.byOthers += removal.lines
                if (delay <= 7) tally.within7 += removal.lines
                if (delay <= 30) tally.within30 += removal.lines
                // Rework by a fix commit counts as fixed; other rework within 30 days as churn.
                if (fix) tally.fixed += removal.lines else if (delay <= 30) tally.churn30 += removal.lines
                if (origin.sha in assistants) tally.aiReworked += removal.lines else tally.otherReworked += removal.lines

                val outcome = outcomes.getOrPut(origin.sha) { Outcome() }
                outcome.reworked += removal.lines
                if (remover != owner) outcome.byOthers += removal.lines
                if (fix) outcome.fixed += removal.lines
                // Keeps the smallest delay across all removals, so firstAfter is the earliest
                // rework of this commit.
                outcome.firstAfter = minOf(outcome.firstAfter ?: delay, delay)

                if (remover != owner) {
                    // The remover also authored a counted commit, so their tally exists as well.
                    val by = tallies.getValue(remover)
                    by.reworksOthers += removal.lines
                    if (fix) by.fixesOthers += removal.lines
                }
            }
        }
    }

    fun commit(commit: GitCommit): ReworkedCommit {
        val outcome = outcomes[commit.sha]
        // A commit can lose more lines across the project than it added here, so the count
        // (and the percentage built from it) is capped at what the commit added.
        val reworked = (outcome?.reworked ?: 0).coerceAtMost(commit.added)
        return ReworkedCommit(
            sha = commit.sha,
            parent = commit.parents.firstOrNull(),
            subject = commit.subject,
            at = commit.time,
            written = commit.added,
            reworked = reworked,
            byOthers = outcome?.byOthers ?: 0,
            fixed = outcome?.fixed ?: 0,
            share = Ownership.percent(value = reworked, total = commit.added),
            firstAfterDays = outcome?.firstAfter?.toInt(),
            assistant = assistants[commit.sha],
        )
    }

    /** Their commits that a later commit took back, most-redone first. */
    fun reworked(authored: Authored): List<ReworkedCommit> = authored.commits.filter { (outcomes[it.sha]?.reworked ?: 0) > 0 }
        .map(::commit)
        .sortedWith(compareByDescending<ReworkedCommit> { it.reworked }.thenByDescending { it.at }.thenBy { it.sha })

    fun of(authored: Authored, limit: Int = COMMITS): AuthorReworkResponse {
        val t = tally(authored.person.id)
        val all = reworked(authored)
        // The limit is clamped to 1..MAX_COMMITS. Whatever is cut off is reported as omitted.
        val shown = all.take(limit.coerceIn(1, MAX_COMMITS))

        return AuthorReworkResponse(
            covers = counted.covers,
            person = authored.person,
            linesWritten = t.written,
            reworked = t.reworked.coerceAtMost(t.written),
            share = Ownership.percent(t.reworked.coerceAtMost(t.written), t.written),
            bySelf = t.bySelf,
            byOthers = t.byOthers,
            within7 = t.within7,
            within30 = t.within30,
            fixed = t.fixed,
            teamShare = teamShare,
            reworksOthers = t.reworksOthers,
            fixesOthers = t.fixesOthers,
            commits = shown,
            omitted = all.size - shown.size,
            fixCommits = t.fixCommits,
            reverted = t.reverted,
            aiCommits = t.aiCommits,
            aiShare = Ownership.percent(t.aiCommits, t.commits),
            tools = t.tools.toList(),
            aiRework = if (t.aiCommits > 0 && t.aiWritten > 0) share(t.aiReworked, t.aiWritten) else null,
            otherRework = if (t.aiCommits > 0 && t.otherWritten > 0) share(t.otherReworked, t.otherWritten) else null,
            aiTested = if (t.aiCode > 0) Ownership.percent(t.aiTested, t.aiCode) else null,
            otherTested = if (t.aiCommits > 0 && t.otherCode > 0) Ownership.percent(t.otherTested, t.otherCode) else null,
            traced = traced,
            skipped = skipped,
        )
    }

    /** Percent of [reworked] in [written], with [reworked] capped at [written]. */
    private fun share(reworked: Int, written: Int): Int = Ownership.percent(value = reworked.coerceAtMost(written), total = written)

    companion object {
        private const val DAY = 86_400_000L
        const val COMMITS = 10
        const val MAX_COMMITS = 100
        const val SMALL = 400
    }
}
