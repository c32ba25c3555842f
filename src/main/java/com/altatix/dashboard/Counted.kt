package com.altatix.dashboard

import com.altatix.client.response.dashboard.DashboardCoverage
import com.altatix.client.response.dashboard.Person
import com.altatix.git.GitCommit
import com.altatix.git.GitHistory
import com.altatix.git.GitUser
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * The counted commit set of one history: its coverage, the commits per author and each author's stats.
 *
 * @property history the history under count
 * @property range the dashboard range under count
 * @property now the evaluated end of the window
 * @property zone where "today" falls
 * @property user the working-directory user, resolved to an author id when possible
 * @property origins the origins of the history; while empty, the mainline parent is reported
 * @property repositories the repositories reported in the coverage
 */
class Counted(
    val history: GitHistory,
    val range: DashboardRange,
    val now: Long,
    val zone: ZoneId = ZoneOffset.UTC,
    user: GitUser? = null,
    val origins: Map<String, String> = emptyMap(),
    repositories: List<String> = emptyList(),
) {
    /** Merge commits are left out of every metric. */
    val commits: List<GitCommit> = history.commits.filterNot(GitCommit::merge)
    /**
     * Authors are learned from non-merge commits only, so someone who only merged is unknown here.
     */
    val authors = Authors(commits)

    /**
     * Null when no user is given or their email matches no author.
     */
    val you: String? = user?.let { authors.resolve(it.email) }

    /**
     * What the window covered. The parent is the first parent of the last mainline commit, and is
     * only reported when there are no origins.
     */
    val covers = DashboardCoverage(
        branch = history.branch,
        commit = history.head,
        range = range.id,
        since = history.since,
        until = now,
        commits = commits.size,
        excluded = history.commits.size - commits.size,
        parent = history.commits.lastOrNull(GitCommit::mainline)?.parents?.firstOrNull()?.takeIf { origins.isEmpty() },
        repositories = repositories,
    )

    /** Commits of each author, keyed by author. */
    val byAuthor: Map<String, List<GitCommit>> by lazy { commits.groupBy(authors::key) }

    /** Everyone who committed, biggest first. Ties break by name, then by id. */
    val people: List<Person> by lazy {
        // groupBy never yields an empty list, so minOf and maxOf in personOf cannot throw.
        byAuthor.map { (id, own) -> personOf(id, own) }
            .sortedWith(compareByDescending<Person> { it.commits }.thenBy { it.name.lowercase() }.thenBy { it.id })
    }

    /** People by their id. */
    private val peopleById by lazy { people.associateBy { it.id } }

    /**
     * Commit times are epoch milliseconds; the same instant can fall on different days in
     * different zones.
     */
    fun day(time: Long): LocalDate = Instant.ofEpochMilli(time).atZone(zone).toLocalDate()

    /**
     * Who an asked name resolves to. A blank name means you, or else the biggest committer; a name
     * without a known author gets a person with no stats.
     */
    fun person(asked: String?): Person? {
        val wanted = asked?.trim().orEmpty()
        // Falls back to the biggest committer when you are unresolved or have no person; null when
        // no commits remain.
        if (wanted.isEmpty()) return you?.let(peopleById::get) ?: people.firstOrNull()
        val resolved = authors.resolve(wanted)
        // A resolved author with no person falls through to the stats-less placeholder.
        if (resolved != null) peopleById[resolved]?.let { return it }
        val id = wanted.lowercase()
        // The placeholder's id is the lowercased name, and it counts as an email only when it
        // holds '@'.
        return Person(id, wanted, if ('@' in id) listOf(id) else emptyList())
    }

    /** The stats over one author's own commits. A file counts once however many of those commits touched it. */
    private fun personOf(id: String, own: List<GitCommit>): Person {
        val files = HashSet<String>()
        val days = HashSet<LocalDate>()
        var added = 0
        var removed = 0
        own.forEach { item ->
            days += day(item.time)
            item.files.forEach {
                // Keyed by the current path, so a renamed file counts once.
                files += it.pathNow
                added += it.added
                removed += it.removed
            }
        }
        // The share is against all non-merge commits, not the history's full count.
        return Person(
            id = id,
            name = authors.name(id),
            emails = authors.emails(id),
            login = authors.login(id),
            you = id == you,
            commits = own.size,
            share = Ownership.percent(own.size, commits.size),
            added = added,
            removed = removed,
            files = files.size,
            days = days.size,
            first = own.minOf(GitCommit::time),
            last = own.maxOf(GitCommit::time),
        )
    }
}
