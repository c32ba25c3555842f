/*
 * Captures a range and an optional author; invoking it returns the impact response from the
 * insights' cards, as a scoped suspend step.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorImpactResponse
import kotlinx.coroutines.CoroutineScope

internal class DigestImpact(
    private val insights: AuthorInsights,
    private val range: DashboardRange,
    private val author: String?,
) : suspend (CoroutineScope) -> AuthorImpactResponse {
    override suspend fun invoke(scope: CoroutineScope): AuthorImpactResponse =
        insights.cards.authorImpact(range, author)
}
