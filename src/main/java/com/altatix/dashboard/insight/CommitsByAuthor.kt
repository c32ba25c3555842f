/*
 * Groups commits by the author key that tools.counted.authors gives each one, reading them from
 * source in its order.
 */
package com.altatix.dashboard.insight

import com.altatix.git.GitCommit

class CommitsByAuthor(
    private val source: Iterable<GitCommit>,
    private val tools: AuthorTools,
) : Grouping<GitCommit, String> {
    override fun sourceIterator(): Iterator<GitCommit> = source.iterator()
    override fun keyOf(element: GitCommit): String = tools.counted.authors.key(element)
}
