/*
 * Captures a range and an optional author; invoking it returns the summary response from the
 * insights' cards, as a scoped suspend step.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorSummaryResponse
import kotlinx.coroutines.CoroutineScope

internal class DigestSummary(
    private val insights: AuthorInsights,
    private val range: DashboardRange,
    private val author: String?,
) : suspend (CoroutineScope) -> AuthorSummaryResponse {
    override suspend fun invoke(scope: CoroutineScope): AuthorSummaryResponse =
        insights.cards.authorSummary(range, author)
}
