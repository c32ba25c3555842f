package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.AuthorCommitsResponse
import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorRhythmResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.AuthorsResponse
import com.altatix.client.response.dashboard.CodebaseCommitSizesResponse
import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.CodebaseCouplingResponse
import com.altatix.client.response.dashboard.CodebaseHotSpotsResponse
import com.altatix.client.response.dashboard.CodebasePulseResponse
import com.altatix.client.response.dashboard.CodebaseQuadrantResponse
import com.altatix.client.response.dashboard.CodebaseRhythmResponse
import com.altatix.client.response.dashboard.CodebaseRiskResponse
import com.altatix.client.response.dashboard.CommitDetailResponse
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.author.Collaborators
import com.altatix.dashboard.author.CommitList
import com.altatix.dashboard.author.Footprint
import com.altatix.dashboard.author.Impact
import com.altatix.dashboard.author.PeopleList
import com.altatix.dashboard.author.Rhythm
import com.altatix.dashboard.author.Summary
import com.altatix.dashboard.author.WorkKinds
import com.altatix.dashboard.chart.CommitSizes
import com.altatix.dashboard.chart.Coupling
import com.altatix.dashboard.chart.KnowledgeRisk
import com.altatix.dashboard.chart.Quadrant
import com.altatix.dashboard.review.Marks
import com.altatix.dashboard.team.Team
import com.altatix.git.GitCommit
import com.altatix.git.GitRepository
import com.altatix.git.GitUser
import java.nio.file.Path
import java.time.Duration
import java.time.LocalDate

class DefaultDashboardManager : DashboardManager, AutoCloseable {
    /** Reads the git user configured for a folder, or null when the folder is no repository. */
    private val user: (Path) -> GitUser? = { folder ->
        GitRepository.shared(folder)?.use { it.user() }
    }

    private fun pulseCard(counted: Counted): CodebasePulseResponse = Pulse.of(counted)

    private fun hotSpotsCard(limit: Int, counted: Counted, map: CodeMap): CodebaseHotSpotsResponse =
        HotSpots.of(counted, map, limit)

    private fun contributorsCard(limit: Int, counted: Counted): CodebaseContributorsResponse =
        Contributors.of(counted, limit)

    private fun rhythmCard(counted: Counted): CodebaseRhythmResponse = TeamRhythm.of(counted)

    private fun quadrantCard(counted: Counted, map: CodeMap): CodebaseQuadrantResponse =
        Quadrant.of(counted, map)

    private fun couplingCard(page: Int, counted: Counted, map: CodeMap): CodebaseCouplingResponse =
        Coupling.of(counted, map, page = page)

    /** Risk compares the range against everything counted, so both are handed over. */
    private fun riskCard(everything: Counted, counted: Counted, map: CodeMap): CodebaseRiskResponse =
        KnowledgeRisk.of(counted, everything, map)

    private fun commitSizesCard(counted: Counted): CodebaseCommitSizesResponse = CommitSizes.of(counted)

    private fun authorsCard(query: String?, limit: Int, counted: Counted): AuthorsResponse =
        PeopleList.of(counted, query, limit)

    private fun authorSummaryCard(author: String, counted: Counted): AuthorSummaryResponse =
        Summary.of(authored(counted, author))

    private fun authorRhythmCard(author: String, counted: Counted): AuthorRhythmResponse =
        Rhythm.of(authored(counted, author))

    private fun authorFootprintCard(author: String, counted: Counted, map: CodeMap): AuthorFootprintResponse =
        Footprint.of(authored(counted, author), map)

    private fun authorWorkCard(author: String, counted: Counted, map: CodeMap): AuthorWorkResponse =
        WorkKinds.of(authored(counted, author), map)

    private fun authorImpactCard(author: String, limit: Int, counted: Counted, map: CodeMap): AuthorImpactResponse =
        Impact.of(authored(counted, author), map, limit)

    private fun authorCollaboratorsCard(
        author: String,
        limit: Int,
        counted: Counted,
        map: CodeMap,
    ): AuthorCollaboratorsResponse = Collaborators.of(authored(counted, author), map, limit)

    private fun authorCommitsCard(author: String, limit: Int, page: Int, counted: Counted): AuthorCommitsResponse =
        CommitList.of(authored(counted, author), limit, page)

    /** A commit that was reworked later and touches the asked module and path. */
    private fun reworkedThere(facts: Facts, places: Places, module: String, path: String, commit: GitCommit): Boolean {
        val outcome = facts.rework.outcomes[commit.sha]
        return (outcome?.reworked ?: 0) > 0 && touches(commit, places, module, path)
    }

    /** A commit that touches the asked module and path and, when a kind is asked, is of that kind. */
    private fun wantedThere(places: Places, module: String, path: String, wanted: String?, commit: GitCommit): Boolean =
        touches(commit, places, module, path) && (
            wanted == null ||
                wanted == "ai" && Marks.assistant(commit) != null ||
                wanted == "fix" && Marks.fix(commit)
            )

    @Suppress("LongParameterList")
    private fun authorCommitsWantedCard(
        author: String,
        limit: Int,
        page: Int,
        module: String,
        path: String,
        wanted: String?,
        counted: Counted,
        map: CodeMap,
    ): AuthorCommitsResponse {
        val places = Places.of(map)
        return CommitList.of(authored(counted, author), limit, page) { commit ->
            wantedThere(places, module, path, wanted, commit)
        }
    }

    /** The one commit of the range whose sha starts with what was asked. */
    private fun commitCard(wanted: String, limit: Int, counted: Counted): CommitDetailResponse {
        val matches = counted.commits.filter { it.sha.startsWith(wanted) }
        val found = matches.singleOrNull() ?: throw DashboardException(
            "DASHBOARD_NO_COMMIT",
            if (matches.isEmpty()) "No commit of this range starts with $wanted."
            else "${matches.size} commits start with $wanted: give more of the sha.",
            404,
        )
        return CommitList.detail(counted, found, limit)
    }

    private fun teamCard(members: List<String>, counted: Counted, map: CodeMap): TeamResponse =
        Team.of(counted, map, members(counted, members))

    companion object {
        val CARD_IDLE: Duration
        val ME_AGE: Duration
        val COMMIT_KINDS: Set<String>
    }

    private data class CountedKey(
        val root: String,
        val head: String?,
        val since: Long?,
        val day: LocalDate,
        val you: String?,
    )

    private class Me(
        val user: GitUser?,
    )
}
