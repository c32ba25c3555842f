package com.altatix.dashboard

import com.altatix.client.request.AuthorChatTurn
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorChatResponse
import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.AuthorCommitsResponse
import com.altatix.client.response.dashboard.AuthorCompareResponse
import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorInsightsResponse
import com.altatix.client.response.dashboard.AuthorReviewResponse
import com.altatix.client.response.dashboard.AuthorReworkResponse
import com.altatix.client.response.dashboard.AuthorRhythmResponse
import com.altatix.client.response.dashboard.AuthorScoresResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.AuthorsResponse
import com.altatix.client.response.dashboard.CodebaseAgeResponse
import com.altatix.client.response.dashboard.CodebaseAreasResponse
import com.altatix.client.response.dashboard.CodebaseCommitSizesResponse
import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.CodebaseCouplingResponse
import com.altatix.client.response.dashboard.CodebaseHotSpotsResponse
import com.altatix.client.response.dashboard.CodebaseOwnershipResponse
import com.altatix.client.response.dashboard.CodebasePulseResponse
import com.altatix.client.response.dashboard.CodebaseQuadrantResponse
import com.altatix.client.response.dashboard.CodebaseRhythmResponse
import com.altatix.client.response.dashboard.CodebaseRiskResponse
import com.altatix.client.response.dashboard.CodebaseTestsResponse
import com.altatix.client.response.dashboard.CodebaseTreemapResponse
import com.altatix.client.response.dashboard.CodebaseWorkMixResponse
import com.altatix.client.response.dashboard.CommitDetailResponse
import com.altatix.client.response.dashboard.DashboardBranchesResponse
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.client.response.dashboard.TeamScoresResponse
import com.altatix.dashboard.avatar.Avatar
import kotlinx.coroutines.flow.Flow

/**
 * The whole analytical dashboard in one capability — "how is the codebase doing". Implementations decide where
 * the numbers come from; the UI only ever sees [DashboardRange] in and these DTOs out. Every read is scoped to one
 * of the repos the signed-in GitHub install serves (an unknown repo → 403, not an empty result).
 */
interface DashboardManager {
    /** Capture-git scoping: the repo's branches, with the default selected (→ `GET …/{repo}/branches`). */
    suspend fun branches(): DashboardBranchesResponse?

    /** Select a branch as the default in the viewer; `null` → the primary ref (→ `PUT …/{repo}/branches`). */
    suspend fun chooseBranch(name: String?): DashboardBranchesResponse?

    /** Header KPIs + trend sparkline (→ `…/codebase/{owner}/{repo}/pulse`). */
    suspend fun pulse(range: DashboardRange): CodebasePulseResponse?

    /** Churn×bug hot spots, busiest first (→ `…/hot-spots`). [limit] caps the rows (server caps too); 0 = all. */
    suspend fun hotSpots(range: DashboardRange, limit: Int = HOT_SPOTS): CodebaseHotSpotsResponse?

    /** Per-area totals + daily series (→ `…/areas`). */
    suspend fun areas(range: DashboardRange): CodebaseAreasResponse?

    /** Who works where, concentration risk, per-area owners (→ `…/ownership`). */
    suspend fun ownership(range: DashboardRange): CodebaseOwnershipResponse?

    /** Test-work share overall / per area; non-code skipped (→ `…/tests`). */
    suspend fun tests(range: DashboardRange): CodebaseTestsResponse?

    /** Per-author / per-email totals, busiest first (→ `…/contributors`). [limit] caps the (grouped) rows; 0 = all. */
    suspend fun contributors(
        range: DashboardRange, limit: Int = CONTRIBUTORS
    ): CodebaseContributorsResponse?

    /** Code changes by weekday×hour (→ `…/rhythm`). */
    suspend fun rhythm(range: DashboardRange): CodebaseRhythmResponse?

    /** Churn×complexity quadrants (→ `…/quadrant`); complexity/quadrant absent when there were no .git objects. */
    suspend fun quadrant(range: DashboardRange): CodebaseQuadrantResponse?

    /** File-pair change coupling, one window of [page] (loaded on scroll) with the total (→ `…/coupling`). */
    suspend fun coupling(range: DashboardRange, page: Int = 0): CodebaseCouplingResponse?

    /** Current files binned by size + heat, each binned to its directory (→ `…/treemap`). */
    suspend fun treemap(range: DashboardRange): CodebaseTreemapResponse?

    /** File ages — median + per-area attention (→ `…/age`); fresh/medium/old dropped when there were no .git objects. */
    suspend fun age(range: DashboardRange): CodebaseAgeResponse?

    /** Per-file risk = churn×complexity (→ `…/risk`); complexity/score absent when there were no .git objects. */
    suspend fun risk(range: DashboardRange): CodebaseRiskResponse?

    /** Commits by theme — new features / fixes / refactor / chore (→ `…/work-mix`). */
    suspend fun workMix(range: DashboardRange): CodebaseWorkMixResponse?

    /** Commit-size distribution (→ `…/commit-sizes`); median is null in GitLab-only mode. */
    suspend fun commitSizes(range: DashboardRange): CodebaseCommitSizesResponse?

    /** The author's `github.com/<login>.png` avatar. Null on any network/parse failure or no linked GitHub
     *  login, so callers need no error path. */
    suspend fun avatar(range: DashboardRange, author: String): Avatar? = null

    /** `GET …/authors/avatar?name=` — the persisted GitHub-link state + scope-filtered repo suggestions (the
     *  activity menu's "Link GitHub" panel). Empty when the backend doesn't expose it. */
    suspend fun githubAccount(range: DashboardRange, author: String): GitHubAccountResponse? =
        GitHubAccountResponse()

    /** `PUT …/authors/avatar` — attach (`login` = a repo suggestion) or detach (`login` null) the persisted link.
     *  Empty when the backend doesn't expose it. */
    suspend fun linkGitHub(
        range: DashboardRange, author: String, login: String?
    ): GitHubAccountResponse? = GitHubAccountResponse()

    /** Everyone in the window — one row per author with commits — case-insensitively filtered by [query]
     *  (→ `…/authors`), busiest first. [limit] caps the rows (server caps too); 0 = all. */
    suspend fun authors(
        range: DashboardRange, query: String = "", limit: Int = PEOPLE
    ): AuthorsResponse?

    /** One-call person opener: hero totals + share/focus, rhythm, small KPI-pip signals, expertise tags (→ `…/authors/summary` / `/insights`). */
    suspend fun authorSummary(
        range: DashboardRange, author: String? = null
    ): AuthorSummaryResponse?

    /** Work rhythm: commits by weekday×hour + late-night share + per-day (→ `…/authors/rhythm`). */
    suspend fun authorRhythm(
        range: DashboardRange, author: String? = null
    ): AuthorRhythmResponse?

    /** Breadth & balance: directory spread + top-directory commit shares (→ `…/authors/footprint`). */
    suspend fun authorFootprint(
        range: DashboardRange, author: String? = null
    ): AuthorFootprintResponse?

    /** How the work moves — new features · tune-ups · other (→ `…/authors/work`; tune-ups stay 0 in token mode). */
    suspend fun authorWork(range: DashboardRange, author: String? = null): AuthorWorkResponse?

    /** Blast radius: per-commit, then per-change recency-weighted lines of others' code they changed
     *  (`retentionPct` per row; optionality skew `(added−removed)/total` in `footprint.optionalityPct`) (→ `…/authors/impact`). */
    suspend fun authorImpact(
        range: DashboardRange,
        author: String? = null,
        limit: Int = 15
    ): AuthorImpactResponse?

    /** Chemistry: who they touch code with (→ `…/authors/collaborators`). Always empty in token mode. */
    suspend fun authorCollaborators(
        range: DashboardRange, author: String? = null, limit: Int = COLLABORATORS
    ): AuthorCollaboratorsResponse?

    /** The paged commit log, optionally filtered by area/file (→ `…/authors/commits`). Always empty in token mode. */
    suspend fun authorCommits(
        range: DashboardRange,
        author: String? = null,
        limit: Int = COMMITS,
        page: Int = 0,
        area: String? = null,
        file: String? = null,
        kind: String? = null
    ): AuthorCommitsResponse?

    /** One commit's per-file diff (→ `…/commits/{sha}`); [limit] caps the reported files (0 = all). */
    suspend fun commit(
        range: DashboardRange, sha: String, limit: Int = COMMIT_FILES
    ): CommitDetailResponse?

    /** The person's KPI-pip insight bullets (→ `…/authors/insights`). */
    suspend fun authorInsights(
        range: DashboardRange, author: String? = null
    ): AuthorInsightsResponse?

    /** Write a fresh dossier. When scheduled, returns the polling (running) snapshot; fetch the result via
     *  [authorInsights]. Empty (schedule refused) when token mode or the backend doesn't expose the route. */
    suspend fun writeAuthorInsights(
        range: DashboardRange, author: String? = null, prompt: String? = null
    ): AuthorInsightsResponse?

    /** A bounded lay answer now, and (whenever it escalated) lead + [codeWatchIds] like [startAskAuthor];
     *  follow the lead via [followAuthorTurn] and show its terminal `summary`. */
    suspend fun askAuthor(
        range: DashboardRange,
        author: String? = null,
        question: String,
        history: List<AuthorChatTurn> = emptyList(),
        about: List<ChatAbout> = emptyList()
    ): AuthorChatResponse?

    /** Low-impact & rework: quick-fix share, self rework, others' code trimmed (→ `…/authors/rework`). */
    suspend fun authorRework(
        range: DashboardRange, author: String? = null, limit: Int = REWORKED
    ): AuthorReworkResponse?

    /** The 0–100 yearly-review scores: toolcalls, density + 14d trend, specialist, sniper (→ `…/authors/scores`). */
    suspend fun authorScores(
        range: DashboardRange, author: String? = null
    ): AuthorScoresResponse?

    /** Two people's heroes + scores for a side-by-side duel (→ `…/authors/compare`). @param other the second author's login. */
    suspend fun compareAuthors(
        range: DashboardRange, author: String? = null, other: String
    ): AuthorCompareResponse?

    /** The team comparison (see [TeamResponse]) for [members] (→ `…/team`). */
    suspend fun team(range: DashboardRange, members: List<String> = emptyList()): TeamResponse?

    /** The team's comparative score panel (→ `…/team/scores`), weekly-cached like [team]. Gated server-side:
     *  `ready:false` in token mode and for non-admin viewers. */
    suspend fun teamScores(
        range: DashboardRange, members: List<String> = emptyList()
    ): TeamScoresResponse?

    /** One fetcher stat → yearly-review verdict (→ `…/authors/review?stat=`). 3-state result (`ready` /
     *  `unavailable`, the amber halt, / absent if review isn't configured). */
    suspend fun authorReview(
        range: DashboardRange, author: String? = null
    ): AuthorReviewResponse?

    /** Write a fresh cached response + verdict for one stat. [fresh] = client redo (unlocks the server rewrite
     *  gate). Returns the polling snapshot. Empty (schedule refused) when the auto gate is off or the backend
     *  doesn't expose it. */
    suspend fun writeAuthorReview(
        range: DashboardRange, author: String? = null, prompt: String? = null, fresh: Boolean = false
    ): AuthorReviewResponse?

    /** Start a review write as an SSE turn (→ `…/authors/review/start`, 202 {turnId}) — follow via
     *  [followAuthorTurn]. Null when not offered. */
    suspend fun startAuthorReview(
        range: DashboardRange, author: String? = null, prompt: String? = null, fresh: Boolean = false
    ): String?

    /** Ask about an author (→ `…/authors/chat/start`, 202 {turnId}) — follow via [followAuthorTurn]. Null when
     *  not offered. */
    suspend fun startAskAuthor(
        range: DashboardRange,
        author: String? = null,
        question: String,
        history: List<AuthorChatTurn> = emptyList(),
        about: List<ChatAbout> = emptyList()
    ): String?

    /** Live transcript of an author turn (→ `…/authors/turns/{id}/events`). A plain tail replays the full
     *  transcript from the start; a reconnect passes its resume cursor ([after]) instead. Null when the
     *  endpoint isn't offered. */
    fun followAuthorTurn(turnId: String, after: Long = 0): Flow<Pair<Long, AgentEvent>>?

    companion object {
        /** How many hot spots a full-range pull requests. */
        const val HOT_SPOTS = 15

        /** How many contributors (author + email rows) a full-range pull requests. */
        const val CONTRIBUTORS = 24

        /** Default leaderboard/People fetch size for `GET …/authors`. */
        const val PEOPLE = 50

        /** How many co-change collaborators a full-range pull requests. */
        const val COLLABORATORS = 8

        /** Default author commit-log page size (before filtering). */
        const val COMMITS = 20

        /** Files a full-range pull of one commit requests. */
        const val COMMIT_FILES = 200

        /** How many authors a fresh team seeds with for a repo. */
        const val TEAM = 6

        /** Largest team a write may score. */
        const val TEAM_MAX = 12

        /** How many "trimmed" follow-up commits a rework pull surfaces. */
        const val REWORKED = 10
    }
}
