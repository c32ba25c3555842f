package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseCommitSizesResponse
import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.CodebaseCouplingResponse
import com.altatix.client.response.dashboard.CodebaseRiskResponse
import com.altatix.client.response.dashboard.DashboardBranchesResponse
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.dashboard.avatar.Avatar
import com.altatix.dashboard.chart.CodeAge
import com.altatix.dashboard.chart.Treemap
import com.altatix.dashboard.chart.WorkMix
import com.altatix.git.GitRepository
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Default [DashboardManager].
 */
class DefaultDashboardManager(
    private val dashboardWorkspace: Path,
    private val factory: GitRepositoryFactory = GitRepositoryFactory.system(),
    private val timing: Timing = Timing.default(),
) : DashboardManager, AutoCloseable {

    /** The branch chosen for each workspace, keyed by the workspace root's path. */
    private val chosenBranches = ConcurrentHashMap<String, String>()

    private val people = PeoplePictures(timing)

    private fun branchesOf(root: Path, git: GitRepository): DashboardBranchesResponse {
        val all = git.branches()
        val defaultBranch = git.defaultBranch()
        return DashboardBranchesResponse(
            branches = listOfNotNull(defaultBranch) + all.filter { it != defaultBranch },
            current = branchOf(root, git, all, defaultBranch),
            defaultBranch = defaultBranch,
            checkedOut = git.branch(),
        )
    }

    /** The selected branch, but only while the workspace still has it;
     * otherwise the default branch. */
    private fun branchOf(
        root: Path,
        git: GitRepository,
        all: List<String> = git.branches(),
        defaultBranch: String? = git.defaultBranch(),
    ): String? {
        return chosenBranches[root.toString()]?.takeIf(all::contains) ?: defaultBranch
    }

    override suspend fun pulse(range: DashboardRange) =
        plain("pulse", range) { it.metrics.pulse() }

    override suspend fun hotSpots(range: DashboardRange, limit: Int) =
        mapped("hot-spots", range, asked = "$limit", card = { counted, map ->
            counted.metrics.hotspots(map, limit).limit(limit)
        })

    override suspend fun areas(range: DashboardRange) =
        mapped("areas", range, card = DefaultDashboardManagerAreasClosure2(Areas))

    override suspend fun ownership(range: DashboardRange) =
        mapped("ownership", range, card = DefaultDashboardManagerOwnershipClosure2(Ownership))

    override suspend fun tests(range: DashboardRange) =
        mapped("tests", range, card = DefaultDashboardManagerTestsClosure2(TestsWithChange))

    override suspend fun contributors(range: DashboardRange, limit: Int) =
        plain("contributors", range, asked = "$limit") {
            it.metrics.contributors().limit(limit).let { chart ->
                CodebaseContributorsResponse(chart.people.map { one ->
                    ContributorCard(
                        authorId = one.authorId,
                        name = one.name,
                        commits = one.commits,
                        files = one.files,
                        linesChanged = one.linesChanged,
                        firstCommitTime = one.firstCommitTime,
                        lastCommitTime = one.lastCommitTime,
                    )
                })
            }
        }

    override suspend fun rhythm(range: DashboardRange) =
        plain("rhythm", range) { it.metrics.rhythm() }

    override suspend fun quadrant(range: DashboardRange) =
        mapped("quadrant", range) { counted, map -> counted.metrics.quadrant(map) }

    override suspend fun coupling(range: DashboardRange, page: Int) =
        mapped("coupling", range, asked = "$page") { counted, map ->
            counted.metrics.coupling(map).page(page).let { chart ->
                CodebaseCouplingResponse(
                    circles = chart.people.map { name ->
                        CouplingCircle(
                            path = name,
                            name = fileName(name),
                            color = name.fileColor,
                            borderColor = name.fileBorderColor,
                        )
                    },
                    couplings = chart.couplings,
                    page = chart.page,
                    pageSize = chart.size,
                    hasMore = chart.hasMore,
                )
            }
        }

    override suspend fun treemap(range: DashboardRange) =
        mapped("treemap", range, card = DefaultDashboardManagerTreemapClosure2(Treemap))

    /** The age needs no range — a file is as old as its first commit — so
     * it reads from the whole history. */
    override suspend fun age(range: DashboardRange) =
        mapped("age", DashboardRange.ALL, card = DefaultDashboardManagerAgeClosure2(CodeAge))

    /**
     * Risk crosses the range being looked at with the whole history.
     */
    override suspend fun risk(range: DashboardRange): CodebaseRiskResponse {
        val everything = this.counted(DashboardRange.ALL)
        return mapped("risk", range) { counted, map -> counted.metrics.risk(map, everything.metrics) }
    }

    override suspend fun workMix(range: DashboardRange) =
        mapped("work-mix", range, card = DefaultDashboardManagerWorkMixClosure2(WorkMix))

    override suspend fun commitSizes(range: DashboardRange) =
        plain("commit-sizes", range) {
            it.metrics.commitSizes().let { chart ->
                CodebaseCommitSizesResponse(
                    insight = chart.insight,
                    medianLines = chart.medianLines,
                    greedyCommitCount = chart.greedyCommitCount,
                    greedyCommitRatio = chart.greedyCommitRatio,
                    medianFiles = chart.medianFiles,
                    buckets = chart.buckets.map { bucket ->
                        CommitSizeCard(
                            bucket = bucket.bucket,
                            commits = bucket.commits,
                            lines = bucket.lines,
                        )
                    },
                )
            }
        }

    /**
     * One author's picture, or null when no one in the range goes by that
     * author name.
     */
    override suspend fun avatar(range: DashboardRange, author: String): Avatar? {
        val counted = counted(range)
        val person = counted.person(author) ?: return null
        // the sha of the author's first listed commit in the range, if any
        val sha = counted.byAuthor[person.id]?.firstOrNull()?.sha
        return people.avatar(folderOf(counted, sha), person, sha)
    }

    override suspend fun githubAccount(range: DashboardRange, author: String): GitHubAccountResponse {
        val counted = counted(range)
        val picture = counted.person(author) ?: return GitHubAccountResponse()
        return people.account(picture) ?: GitHubAccountResponse()
    }
}
