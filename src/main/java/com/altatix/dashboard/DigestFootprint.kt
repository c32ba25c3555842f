/*
 * Holds a range and an optional author, and when invoked fetches the footprint response from the
 * insights' cards as a scoped suspend step.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorFootprintResponse
import kotlinx.coroutines.CoroutineScope

internal class DigestFootprint(
    private val insights: AuthorInsights,
    private val range: DashboardRange,
    private val author: String?,
) : suspend (CoroutineScope) -> AuthorFootprintResponse {
    override suspend fun invoke(scope: CoroutineScope): AuthorFootprintResponse =
        insights.cards.authorFootprint(range, author)
}
