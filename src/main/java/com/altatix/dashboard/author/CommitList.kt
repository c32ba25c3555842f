/*
 * Builds API responses from an author's git commits, either a filtered page of commit summaries or
 * one commit's detail with its files sorted by churn. Both paths make each summary through commit,
 * which reads a pull number from the subject's trailing "(#N)". Page and file limits are clamped,
 * and each response says how many items were left out.
 */
package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorCommit
import com.altatix.client.response.dashboard.AuthorCommitsResponse
import com.altatix.client.response.dashboard.CommitDetailResponse
import com.altatix.client.response.dashboard.CommitFile
import com.altatix.dashboard.Counted
import com.altatix.dashboard.review.Marks
import com.altatix.git.GitCommit
import com.altatix.git.GitFileChange

/** An author's commits, page by page. */
object CommitList {

    const val LIMIT = 20

    const val MAX_LIMIT = 200

    /** Files per commit unless the caller asks for more. */
    const val FILES = 200

    const val MAX_FILES = 2_000

    /**
     * The capture is capped at nine digits, so toIntOrNull always fits it in an Int.
     */
    private val PULL = Regex("""\(#(\d{1,9})\)\s*$""")

    fun of(
        authored: Authored,
        limit: Int = LIMIT,
        page: Int = 0,
        keep: (GitCommit) -> Boolean = { true }
    ): AuthorCommitsResponse {
        // The keep filter runs before paging, so pages and remaining count only kept commits.
        val all = authored.commits.filter(keep)
        // A zero or negative limit gives pages of one.
        val size = limit.coerceIn(1, MAX_LIMIT)
        // The offset is computed as a Long so a huge page cannot overflow, then capped at the list
        // size. With 45 commits and a limit of 20, page 2 gives from 40, five shown and remaining
        // 0. Page 5 is capped to 45, which shows nothing.
        val from = (page.coerceAtLeast(0).toLong() * size)
            .coerceAtMost(all.size.toLong()).toInt()
        val shown = all.subList(from, minOf(all.size, from + size))
        return AuthorCommitsResponse(
            covers = authored.counted.covers, author = authored.person,
            commits = shown.map(::commit), remaining = all.size - from - shown.size
        )
    }

    /**
     * Only the first parent is kept. A root commit gets null.
     */
    fun commit(c: GitCommit): AuthorCommit = AuthorCommit(
        sha = c.sha, parent = c.parents.firstOrNull(), subject = c.subject,
        date = c.time, added = c.added, removed = c.removed, files = c.files.size,
        mainline = c.mainline, pull = pull(c.subject)
    )

    /** A commit's attribution and its files, largest changes first. */
    fun detail(counted: Counted, c: GitCommit, limit: Int = FILES): CommitDetailResponse {
        // Ties in added plus removed are broken by path, so the order is stable.
        val all = c.files.sortedWith(compareByDescending<GitFileChange> { it.added + it.removed }
            .thenBy { it.pathNow })
        val shown = all.take(limit.coerceIn(1, MAX_FILES))
        val who = counted.authors.key(c)
        return CommitDetailResponse(
            covers = counted.covers, commit = commit(c),
            author = counted.authors.name(who), key = who, assistant = Marks.assistant(c),
            fix = Marks.fix(c),
            files = shown.map { CommitFile(it.pathNow, it.status, it.added, it.removed, it.binary) },
            remaining = all.size - shown.size
        )
    }

    /** The pull a trailing `(#NNN)` in the subject names; anchored to the end, so a `#12` in prose is not one. */
    fun pull(subject: String): Int? =
        PULL.find(subject)?.groupValues?.get(1)?.toIntOrNull()
}
