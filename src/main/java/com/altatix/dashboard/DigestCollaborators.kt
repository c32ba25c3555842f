/*
 * Holds a range and an optional author, and when invoked asks the insights' cards for the
 * collaborators response; this gives a suspend step that takes a scope.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import kotlinx.coroutines.CoroutineScope

internal class DigestCollaborators(
    private val insights: AuthorInsights,
    private val range: DashboardRange,
    private val author: String?,
) : suspend (CoroutineScope) -> AuthorCollaboratorsResponse {
    override suspend fun invoke(scope: CoroutineScope): AuthorCollaboratorsResponse =
        insights.cards.authorCollaborators(range, author)
}
