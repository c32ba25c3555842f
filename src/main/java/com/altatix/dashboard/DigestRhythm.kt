/*
 * Captures a range and an optional author; invoking it returns the rhythm response from the
 * insights' cards, as a scoped suspend step.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorRhythmResponse
import kotlinx.coroutines.CoroutineScope

internal class DigestRhythm(
    private val insights: AuthorInsights,
    private val range: DashboardRange,
    private val author: String?,
) : suspend (CoroutineScope) -> AuthorRhythmResponse {
    override suspend fun invoke(scope: CoroutineScope): AuthorRhythmResponse =
        insights.cards.authorRhythm(range, author)
}
