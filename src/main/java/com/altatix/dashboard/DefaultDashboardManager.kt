package com.altatix.dashboard

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskCache
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.dashboard.DashboardBranchesResponse
import com.altatix.codemap.CodeMapManager
import com.altatix.dashboard.avatar.AvatarSource
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.dashboard.avatar.GitHubAvatarSource
import com.altatix.dashboard.store.DiskCommitStore
import com.altatix.dashboard.turn.TurnStore
import com.altatix.git.GitCommitStore
import com.altatix.git.GitHistoryCache
import com.altatix.git.GitRepository
import com.altatix.git.GitScopes
import com.altatix.git.GitUser
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.Duration
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

class DefaultDashboardManager(
    internal val workspace: WorkspaceManager,
    internal val codemap: CodeMapManager,
    internal val notifier: Notifier = Notifier.NONE,
    private val clock: () -> Long = DefaultDashboardManagerClosure,
    internal val zone: ZoneId = ZoneId.systemDefault(),
    models: AiModels? = null,
    disk: DiskCache? = null,
    registry: CacheRegistry? = null,
    turnStore: TurnStore? = null,
    avatarSource: AvatarSource = GitHubAvatarSource(),
    private val accounts: GitHubAccounts = GitHubAccounts(null),
    /**
     * The per-folder commit histories, kept in one cache. When null an own one is built, durable
     * through the disk commit store when there is a disk cache.
     */
    sharedHistories: GitHistoryCache? = null,
    /** Which repositories and authors a commit counts in. */
    private val scopes: GitScopes = GitScopes(),
    /** A folder's `origin` remote, for linking a name in a commit to its account. */
    private val remote: (Path) -> String = { "" },
    /** The git identity in a folder, for which contributor is you. */
    private val user: (Path) -> GitUser? = { null },
) : DashboardManager, AutoCloseable {

    /**
     * The branch a folder with several to choose between is counted on, in memory. Anything else
     * counts its main line.
     */
    private val chosenBranches = ConcurrentHashMap<String, String>()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The disk space for commits, when there is a disk cache. */
    private val commitSpace = disk?.let { DiskCommitStore.space(it) }

    // The shared history cache when given, else an own one over the commit store.
    private val histories = sharedHistories ?: GitHistoryCache(
        scope,
        store = commitSpace?.let(::DiskCommitStore) ?: GitCommitStore.NONE,
        read = DefaultDashboardManagerHistoriesClosure2(this),
    )

    /** The counted totals of a folder, kept in memory and dropped when idle. */
    private val counteds = MemoryCache<CountedKey, Counted>(scope, MemoryPolicy(CACHE_COUNTEDS, idle = CARD_IDLE))

    /** The finished reports and meters of one actor in one folder, one entry each, dropped when idle. */
    private val cards = MemoryCache<CardKey, Any>(scope, MemoryPolicy(CACHE_CARDS, idle = CARD_IDLE))

    /** The git identity of each folder, kept for a short while. */
    private val mes = MemoryCache<String, Me>(scope, MemoryPolicy(CACHE_ME, aged = ME_AGE))

    private val lineages = Lineages(scope, disk, notifier)
    private val people = PeoplePictures(scope, avatarSource, disk, accounts, remote, clock)

    /** The turns of each actor, recovered when the manager starts. */
    private val turns = AuthorTurns(scope, turnStore, clock)

    private val sources = AuthorSources(
        workspace,
        models,
        DefaultDashboardManagerSourcesClosure(this),
        DefaultDashboardManagerSourcesClosure2(this),
        DefaultDashboardManagerSourcesClosure3(this),
        DefaultDashboardManagerSourcesClosure4(this),
        DefaultDashboardManagerSourcesClosure5(this),
    )

    private val insights = AuthorInsights(sources, this, disk, notifier, clock)

    private val reviews = AuthorReviews(sources, turns, turnStore, disk, notifier, clock)
    private val answers = AuthorAnswers(sources, turns, notifier)

    /** How many history reads the cache has served. */
    val historyReads: Int get() = histories.reads
    /** How many commits the history cache has diffed. */
    val commitsDiffed: Int get() = histories.diffed
    /** How many file lineages have been traced. */
    val commitsTraced: Int get() = lineages.traced
    /** How many cards have been built. */
    val cardsComputed: Long get() = cards.stats.loads

    init {
        turns.recover()
        registry?.let { cache ->
            // The history cache is registered by hand, with its own report and its own clear.
            cache.register("git-history", {
                CacheReport(
                    "git-history", "memory",
                    bytesHeld = histories.kept,
                    itemsHeld = histories.reads.toLong(),
                    measured = "one per folder and branch · idle ${CacheRegistry.words(GitHistoryCache.IDLE)}",
                )
            }, {
                histories.forget()
            })
            cache.register(ME_NAME, mes)
            cache.register(COUNTED_NAME, counteds)
            cache.register(CARDS_NAME, cards)
            commitSpace?.let(cache::register)
            insights.space?.let(cache::register)
            cache.register(PICTURES_NAME, people.pictures)
            people.loginSpace?.let(cache::register)
            people.imageSpace?.let(cache::register)
            cache.register(LINEAGE_NAME, lineages.kept)
            lineages.space?.let(cache::register)
            reviews.space?.let(cache::register)
        }
    }

    override suspend fun branches(): DashboardBranchesResponse {
        val root = one() ?: return DashboardBranchesResponse(emptyList(), null, null, null)
        return runInterruptible(Dispatchers.IO) {
            GitRepository.shared(root)?.use { git -> branchesOf(root, git) }
        } ?: throw DashboardException("DASHBOARD_NOT_A_REPOSITORY", "This folder is not in a Git repository, so there is no history to count.")
    }

    override suspend fun chooseBranch(name: String?): DashboardBranchesResponse {
        val root = one() ?: throw DashboardException(
            "DASHBOARD_UNKNOWN_BRANCH",
            "All repositories are counted, each from its main line. Choose one repository to pick its branch.",
            409,
        )
        val asked = name?.trim().orEmpty()
        return runInterruptible(Dispatchers.IO) {
            GitRepository.shared(root)?.use { git ->
                if (asked.isEmpty()) {
                    chosenBranches.remove(root.toString())
                } else {
                    if (asked !in git.branches()) throw DashboardException("DASHBOARD_UNKNOWN_BRANCH", "No branch called $asked here.", 400)
                    chosenBranches[root.toString()] = asked
                }
                branchesOf(root, git)
            }
        } ?: throw DashboardException("DASHBOARD_NOT_A_REPOSITORY", "This folder is not in a Git repository, so there is no history to count.")
    }

    private class Me(val user: GitUser?)

    companion object {
        /** How long a built card may lie unused before it is dropped. */
        val CARD_IDLE: Duration = Duration.ofMinutes(10)

        /** How long a folder's git identity is kept. */
        val ME_AGE: Duration = Duration.ofSeconds(60)

        const val COUNTED_NAME = "dashboard-ranges"

        /** The most cards kept in memory. */
        private const val CACHE_CARDS = 512L

        /** The most counted totals kept in memory. */
        private const val CACHE_COUNTEDS = 16L
        const val ME_NAME = "git-identity"
        const val CARDS_NAME = "dashboard-cards"
        const val LINEAGE_NAME = "dashboard-lineage"

        const val HISTORIES = "git-history"

        /** The most folder identities kept in memory. */
        private const val CACHE_ME = 8L

        /** The commit kinds counted on the dashboard. */
        val COMMIT_KINDS = setOf("ai", "fix", REWORKED_KIND)

        private const val REWORKED_KIND = "reworked"

        const val PICTURES_NAME = "github-avatar-lookups"
        const val INTERRUPTED = "DASHBOARD_INTERRUPTED"

        /** The shortest commit hash accepted. */
        private const val MIN_SHA = 6
    }
}
