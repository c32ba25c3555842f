package com.altatix.dashboard

import kotlinx.coroutines.CoroutineScope

/**
 * Yields the number of people in the stored range, not the listed ones.
 */
internal class DigestPeople(
    private val insights: AuthorInsights,
    private val range: DashboardRange,
) : suspend (CoroutineScope) -> Int {
    // Only the total count is used, so a single entry is requested.
    override suspend fun invoke(scope: CoroutineScope): Int =
        insights.cards.authors(range, limit = 1).total
}
