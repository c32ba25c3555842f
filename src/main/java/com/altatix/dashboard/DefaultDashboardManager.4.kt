package com.altatix.dashboard

import com.altatix.client.request.AuthorChatTurn
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorChatResponse
import com.altatix.client.response.dashboard.AuthorCompareResponse
import com.altatix.client.response.dashboard.AuthorInsightsResponse
import com.altatix.client.response.dashboard.AuthorReviewResponse
import com.altatix.client.response.dashboard.AuthorReworkResponse
import com.altatix.client.response.dashboard.AuthorScoresResponse
import com.altatix.client.response.dashboard.CommitDetailResponse
import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.client.response.dashboard.TeamScoresResponse
import com.altatix.dashboard.review.Compare
import com.altatix.dashboard.team.TeamScores
import com.altatix.git.GitCommit
import kotlinx.coroutines.flow.Flow

class DefaultDashboardManager(
    private val turns: AuthorTurns,
    private val insights: AuthorInsights,
    private val reviews: AuthorReviews,
    private val answers: AuthorAnswers,
) : DashboardManager, AutoCloseable {
    private fun touches(
        commit: GitCommit,
        places: Places,
        module: String?,
        path: String?,
    ): Boolean {
        if (module != null && commit.files.none { places.module(it.pathNow) == module }) return false
        if (path != null && commit.files.none { it.pathNow == path }) return false
        return true
    }

    override suspend fun commit(
        range: DashboardRange,
        sha: String,
        limit: Int,
    ): CommitDetailResponse? {
        val wanted = sha.trim().lowercase()
        if (wanted.length < 6) {
            throw DashboardException(
                "DASHBOARD_NO_COMMIT", "Give at least 6 characters of the commit's sha.", 400,
            )
        }
        return plain("commit", range, "$wanted\n$limit") { counted -> commitCard(wanted, limit, counted) }
    }

    override suspend fun authorInsights(
        range: DashboardRange,
        author: String?,
    ): AuthorInsightsResponse? = insights.of(range, author)

    override suspend fun writeAuthorInsights(
        range: DashboardRange,
        author: String?,
        prompt: String?,
    ): AuthorInsightsResponse? = insights.write(range, author, prompt)

    override suspend fun askAuthor(
        range: DashboardRange,
        author: String?,
        question: String,
        history: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): AuthorChatResponse? = answers.ask(range, author, question, history, about)

    override suspend fun authorRework(
        range: DashboardRange,
        author: String?,
        limit: Int,
    ): AuthorReworkResponse? {
        val facts = facts(range)
        return kept(key(facts.counted, facts.mapId, "author-rework", "${asked(author)}\n$limit")) {
            facts.rework.of(authored(facts.counted, author), limit)
        }
    }

    override suspend fun authorScores(
        range: DashboardRange,
        author: String?,
    ): AuthorScoresResponse? {
        val facts = facts(range)
        return kept(key(facts.counted, facts.mapId, "author-scores", asked(author))) {
            facts.scores.of(authored(facts.counted, author))
        }
    }

    override suspend fun compareAuthors(
        range: DashboardRange,
        author: String?,
        other: String,
    ): AuthorCompareResponse? {
        if (other.isBlank()) {
            throw DashboardException("DASHBOARD_NO_AUTHOR", "Say who to compare with.", 400)
        }
        val facts = facts(range)
        return kept(key(facts.counted, facts.mapId, "author-compare", "${asked(author)}\n${asked(other)}")) {
            Compare.of(
                facts.counted, facts.map, facts.rework, facts.scores,
                authored(facts.counted, author), authored(facts.counted, other),
            )
        }
    }

    override suspend fun team(
        range: DashboardRange,
        members: List<String>,
    ): TeamResponse? = mapped("team", range, members.joinToString("\n", transform = DefaultDashboardManagerTeamClosure2(this))) { counted, map -> teamCard(members, counted, map) }

    override suspend fun teamScores(
        range: DashboardRange,
        members: List<String>,
    ): TeamScoresResponse? {
        val facts = facts(range)
        return kept(key(facts.counted, facts.mapId, "team-scores", members.joinToString("\n", transform = DefaultDashboardManagerTeamScoresClosure2(this)))) {
            TeamScores.of(facts.counted, facts.rework, facts.scores, members(facts.counted, members))
        }
    }

    // Resolve the named members, or take the first few people when none are named.
    private fun members(
        counted: Counted,
        asked: List<String>,
    ): List<Person> {
        val named =
            asked
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        if (named.size > 12) {
            throw DashboardException(
                "DASHBOARD_TOO_MANY", "Compare at most 12 people at once.", 400,
            )
        }
        return if (named.isEmpty()) {
            counted.people.take(6)
        } else {
            named.map { authored(counted, it).person }.distinctBy { it.id }
        }
    }

    override suspend fun authorReview(
        range: DashboardRange,
        author: String?,
    ): AuthorReviewResponse? = reviews.of(range, author)

    override suspend fun writeAuthorReview(
        range: DashboardRange,
        author: String?,
        prompt: String?,
        fresh: Boolean,
    ): AuthorReviewResponse? = reviews.write(range, author, prompt, fresh)

    override suspend fun startAuthorReview(
        range: DashboardRange,
        author: String?,
        prompt: String?,
        fresh: Boolean,
    ): String? = reviews.start(range, author, prompt, fresh)

    override suspend fun startAskAuthor(
        range: DashboardRange,
        author: String?,
        question: String,
        history: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): String? = answers.start(range, author, question, history, about)

    override fun followAuthorTurn(
        turnId: String,
        after: Long,
    ): Flow<Pair<Long, AgentEvent>>? = turns.follow(turnId, after)
}
