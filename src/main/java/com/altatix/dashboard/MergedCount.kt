package com.altatix.dashboard

import com.altatix.git.GitHistory
import com.altatix.git.GitScope
import com.altatix.git.GitUser

/** Counts the merged [history]; the parts' dirs are reported as its repositories when several were read. */
internal class MergedCount(
    private val history: GitHistory,
    private val range: DashboardRange,
    private val now: Long,
    private val receiver: DefaultDashboardManager,
    private val me: GitUser?,
    private val origins: Map<String, String>,
    private val scope: GitScope,
    private val read: List<Pair<GitScope.Part, GitHistory>>,
) : suspend () -> Counted {
    override suspend fun invoke(): Counted {
        // Repositories are listed only when two or more parts were read. With one part or none,
        // the list stays empty.
        val repositories = if (read.size < 2) emptyList() else read.map { it.first.dir }
        return Counted(history, range, now, receiver.zone, me, origins, repositories)
    }
}
