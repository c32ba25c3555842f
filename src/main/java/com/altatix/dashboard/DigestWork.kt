/*
 * Captures a range and an optional author; invoking it returns the work response from the
 * insights' cards, as a scoped suspend step.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorWorkResponse
import kotlinx.coroutines.CoroutineScope

internal class DigestWork(
    private val insights: AuthorInsights,
    private val range: DashboardRange,
    private val author: String?,
) : suspend (CoroutineScope) -> AuthorWorkResponse {
    override suspend fun invoke(scope: CoroutineScope): AuthorWorkResponse =
        insights.cards.authorWork(range, author)
}
