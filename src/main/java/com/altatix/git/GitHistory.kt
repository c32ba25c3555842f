package com.altatix.git

/** The commits of one [branch] (null: a detached HEAD) since [since], newest first. */
class GitHistory(
    val commits: List<GitCommit>,
    val branch: String?,
    val head: String?,
    val since: Long?,
) {
    /** The same commits with every path put under [dir]; unchanged for "". */
    fun under(dir: String): GitHistory {
        if (dir.isEmpty()) return this
        val moved = commits.map { commit ->
            commit.copy(files = commit.files.map {
                it.copy(path = "$dir/${it.path}", oldPath = it.oldPath?.let { old -> "$dir/$old" }, pathNow = "$dir/${it.pathNow}")
            })
        }
        return GitHistory(moved, branch, head, since)
    }

    companion object {
        /** Several histories as one, newest first. */
        fun merged(histories: List<GitHistory>): GitHistory {
            histories.singleOrNull()?.let { return it }
            val first = histories.firstOrNull()
            return GitHistory(
                histories.flatMap { it.commits }.sortedByDescending { it.time },
                first?.branch,
                histories.mapNotNull { it.head }.joinToString(",").ifEmpty { null },
                first?.since,
            )
        }
    }
}
