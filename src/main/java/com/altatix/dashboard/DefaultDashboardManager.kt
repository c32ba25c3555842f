/*
 * Answers dashboard requests for the open folder by counting its Git history and turning the count
 * into report cards. Every request goes through counted, which reads each repository part of the
 * folder's scope on its chosen branch through the history cache, merges the results and caches
 * them. plain then builds a card from that count alone, while mapped also loads the current code
 * map in parallel. Finished cards share one memory cache whose key joins branch, folder, head,
 * start, day, identity, map, card name and request text. Branch choices, caches and the coroutine
 * scope are shared by all calls, and close cancels that scope.
 */
package com.altatix.dashboard

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.CacheReport
import com.altatix.cache.DiskCache
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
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
import com.altatix.client.response.dashboard.CodebaseCommitSizesResponse
import com.altatix.client.response.dashboard.CodebaseContributorsResponse
import com.altatix.client.response.dashboard.CodebaseCouplingResponse
import com.altatix.client.response.dashboard.CodebaseHotSpotsResponse
import com.altatix.client.response.dashboard.CodebasePulseResponse
import com.altatix.client.response.dashboard.CodebaseQuadrantResponse
import com.altatix.client.response.dashboard.CodebaseRhythmResponse
import com.altatix.client.response.dashboard.CodebaseRiskResponse
import com.altatix.client.response.dashboard.CommitDetailResponse
import com.altatix.client.response.dashboard.DashboardBranchesResponse
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.TeamResponse
import com.altatix.client.response.dashboard.TeamScoresResponse
import com.altatix.codemap.CodeMap
import com.altatix.codemap.CodeMapManager
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.author.Collaborators
import com.altatix.dashboard.author.CommitList
import com.altatix.dashboard.author.Footprint
import com.altatix.dashboard.author.Impact
import com.altatix.dashboard.author.PeopleList
import com.altatix.dashboard.author.Rhythm
import com.altatix.dashboard.author.Summary
import com.altatix.dashboard.author.WorkKinds
import com.altatix.dashboard.avatar.Avatar
import com.altatix.dashboard.avatar.AvatarSource
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.dashboard.avatar.GitHubAvatarSource
import com.altatix.dashboard.chart.CodeAge
import com.altatix.dashboard.chart.CommitSizes
import com.altatix.dashboard.chart.Coupling
import com.altatix.dashboard.chart.KnowledgeRisk
import com.altatix.dashboard.chart.Quadrant
import com.altatix.dashboard.chart.Treemap
import com.altatix.dashboard.chart.WorkMix
import com.altatix.dashboard.review.Compare
import com.altatix.dashboard.review.Marks
import com.altatix.dashboard.review.Rework
import com.altatix.dashboard.review.Scores
import com.altatix.dashboard.store.DiskCommitStore
import com.altatix.dashboard.team.Team
import com.altatix.dashboard.team.TeamScores
import com.altatix.dashboard.turn.TurnStore
import com.altatix.git.GitCommit
import com.altatix.git.GitCommitStore
import com.altatix.git.GitHistory
import com.altatix.git.GitHistoryCache
import com.altatix.git.GitRepository
import com.altatix.git.GitScope
import com.altatix.git.GitScopes
import com.altatix.git.GitUser
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runInterruptible

/**
 * Default [DashboardManager].
 */
class DefaultDashboardManager(
    internal val workspace: WorkspaceManager,
    internal val codemap: CodeMapManager,
    internal val notifier: Notifier = Notifier.NONE,
    private val clock: () -> Long = SystemTime,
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
    private val remote: (Path) -> String? = { folder ->
        GitRepository.shared(folder)?.use { it.remoteUrl() }
    },
    /** The git identity in a folder, for which contributor is you. */
    private val user: (Path) -> GitUser? = { folder ->
        GitRepository.shared(folder)?.use { it.user() }
    },
) : DashboardManager, AutoCloseable {

    /**
     * The branch a folder with several to choose between is counted on, in memory. Anything else
     * counts its main line.
     */
    private val chosenBranches = ConcurrentHashMap<String, String>()

    // Runs the caches' background work on the IO dispatcher. The supervisor job keeps one failing
    // child from cancelling the others, and close cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The disk space for commits, when there is a disk cache. */
    private val commitSpace = disk?.let { DiskCommitStore.space(it) }

    // The shared history cache when given, else an own one over the commit store.
    private val histories = sharedHistories ?: GitHistoryCache(
        scope,
        store = commitSpace?.let(::DiskCommitStore) ?: GitCommitStore.NONE,
        read = HistoryReader(this),
    )

    /** The counted totals of a folder, kept in memory and dropped when idle. */
    private val counteds = MemoryCache<CountedKey, Counted>(scope, MemoryPolicy(CACHE_COUNTEDS, idle = CARD_IDLE))

    /** The finished reports and meters of one actor in one folder, one entry each, dropped when idle. */
    private val cards = MemoryCache<CardKey, Any>(scope, MemoryPolicy(CACHE_CARDS, idle = CARD_IDLE))

    /** The git identity of each folder, kept for a short while. */
    private val mes = MemoryCache<String, Me>(scope, MemoryPolicy(CACHE_ME, maxAge = ME_AGE))

    private val lineages = Lineages(scope, disk, notifier)
    private val people = PeoplePictures(scope, avatarSource, disk, accounts, remote, clock)

    /** The turns of each actor, recovered when the manager starts. */
    private val turns = AuthorTurns(scope, turnStore, clock)

    // Each source wrapper receives this manager. The one AuthorSources object is shared by
    // insights, reviews and answers below.
    private val sources = AuthorSources(
        workspace,
        models,
        RootSource(this),
        FactsSource(this),
        AuthoredSource(this),
        CodeSource(this),
        ScopeSource(this),
    )

    // Insights get the shared sources and this manager. Any disk space of their own is registered
    // in init.
    private val insights = AuthorInsights(sources, this, disk, notifier, clock)

    // Reviews and answers get the same turns object that followAuthorTurn reads from.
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

    // Kotlin runs initializers and init blocks in declaration order, so every property above
    // already exists here. Turns are recovered from the turn store before the constructor returns.
    init {
        turns.recover()
        // Without a registry, no cache is registered here.
        registry?.let { cache ->
            // The history cache is registered by hand, with its own report and its own clear.
            cache.register("git-history", {
                // The report is rebuilt each time this lambda runs, so bytes and item counts are
                // read live from the history cache.
                CacheReport(
                    "git-history", "memory",
                    bytesHeld = histories.kept,
                    itemsHeld = histories.size.toLong(),
                    measured = "one per folder and branch · idle ${CacheRegistry.words(GitHistoryCache.IDLE)}",
                )
            }, {
                histories.forget()
            })
            cache.register(ME_NAME, mes)
            cache.register(COUNTED_NAME, counteds)
            cache.register(CARDS_NAME, cards)
            // Disk-backed spaces exist only with a disk cache, so each one is registered only when
            // present.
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
        // With several repositories in scope there is no single branch to offer, so an empty
        // response is returned. one itself throws first when the folder holds no repository at
        // all.
        val root = one() ?: return DashboardBranchesResponse(emptyList(), null, null, null)
        return runInterruptible(Dispatchers.IO) {
            GitRepository.shared(root)?.use { git -> branchesOf(root, git) }
        } ?: throw DashboardException("DASHBOARD_NOT_A_REPOSITORY", "This folder is not in a Git repository, so there is no history to count.")
    }

    override suspend fun chooseBranch(name: String?): DashboardBranchesResponse {
        // Choosing a branch needs exactly one repository. A scope of several answers with 409.
        val root = one() ?: throw DashboardException(
            "DASHBOARD_UNKNOWN_BRANCH",
            "All repositories are counted, each from its main line. Choose one repository to pick its branch.",
            409,
        )
        // A null or blank name becomes empty, which removes the choice so the default branch
        // counts again.
        val asked = name?.trim().orEmpty()
        return runInterruptible(Dispatchers.IO) {
            GitRepository.shared(root)?.use { git ->
                if (asked.isEmpty()) {
                    chosenBranches.remove(root.toString())
                } else {
                    // Only branches the repository lists may be chosen. An unknown name is a 400
                    // and leaves any earlier choice in place.
                    if (asked !in git.branches()) throw DashboardException("DASHBOARD_UNKNOWN_BRANCH", "No branch called $asked here.", 400)
                    chosenBranches[root.toString()] = asked
                }
                // The answer reflects the choice just made, because branchOf reads chosenBranches
                // afresh.
                branchesOf(root, git)
            }
        } ?: throw DashboardException("DASHBOARD_NOT_A_REPOSITORY", "This folder is not in a Git repository, so there is no history to count.")
    }

    private fun branchesOf(root: Path, git: GitRepository): DashboardBranchesResponse {
        val all = git.branches()
        val defaultBranch = git.defaultBranch()
        // The default branch comes first, then the others in the order git lists them. For
        // example, with dev, main and feat and a default of main, the list is main, dev, feat.
        // With no default, the branches stay in git's order.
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
        // A choice whose branch no longer exists is ignored but stays in the map. It therefore
        // applies again if that branch reappears.
        return chosenBranches[root.toString()]?.takeIf(all::contains) ?: defaultBranch
    }

    override suspend fun pulse(range: DashboardRange) =
        plain("pulse", range) { pulseCard(it) }

    // The limit goes into the asked text, so each limit is cached as its own card.
    override suspend fun hotSpots(range: DashboardRange, limit: Int) =
        mapped("hot-spots", range, asked = "$limit", payload = { counted, map ->
            hotSpotsCard(limit, counted, map)
        })

    // The payload is an object standing in for the lambda. It must accept the count and the code
    // map.
    override suspend fun areas(range: DashboardRange) =
        mapped("areas", range, payload = AreasCard(Areas))

    override suspend fun ownership(range: DashboardRange) =
        mapped("ownership", range, payload = OwnershipCard(Ownership))

    override suspend fun tests(range: DashboardRange) =
        mapped("tests", range, payload = TestsCard(TestsWithChange))

    override suspend fun contributors(range: DashboardRange, limit: Int) =
        plain("contributors", range, asked = "$limit") {
            contributorsCard(limit, it)
        }

    override suspend fun rhythm(range: DashboardRange) =
        plain("rhythm", range) { rhythmCard(it) }

    override suspend fun quadrant(range: DashboardRange) =
        mapped("quadrant", range) { counted, map -> quadrantCard(counted, map) }

    // Each page of the coupling list is cached separately.
    override suspend fun coupling(range: DashboardRange, page: Int) =
        mapped("coupling", range, asked = "$page") { counted, map ->
            couplingCard(page, counted, map)
        }

    override suspend fun treemap(range: DashboardRange) =
        mapped("treemap", range, payload = TreemapCard(Treemap))

    /** The age needs no range — a file is as old as its first commit — so
     * it reads from the whole history. */
    override suspend fun age(range: DashboardRange) =
        mapped("age", DashboardRange.ALL, payload = AgeCard(CodeAge))

    /**
     * Risk crosses the range being looked at with the whole history.
     */
    override suspend fun risk(range: DashboardRange): CodebaseRiskResponse {
        // The whole history is counted before the range, one after the other. Both counts go
        // through the counted cache, so a repeated call reuses them.
        val everything = counted(DashboardRange.ALL)
        return mapped("risk", range) { counted, map -> riskCard(everything, counted, map) }
    }

    override suspend fun workMix(range: DashboardRange) =
        mapped("work-mix", range, payload = WorkMixCard(WorkMix))

    override suspend fun commitSizes(range: DashboardRange) =
        plain("commit-sizes", range) {
            commitSizesCard(it)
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
        // The first listed commit's sha lets folderOf pick which repository folder the picture is
        // looked up in. Without a commit, the scope's first folder is used.
        return people.avatar(folderOf(counted, sha), person, sha)
    }

    override suspend fun githubAccount(range: DashboardRange, author: String): GitHubAccountResponse {
        val counted = counted(range)
        // An unknown author and a person with no account both yield an empty account response
        // rather than an error.
        val picture = counted.person(author) ?: return GitHubAccountResponse()
        return people.account(picture) ?: GitHubAccountResponse()
    }

  override suspend fun linkGitHub(range: DashboardRange, author: String, login: String?): GitHubAccountResponse {
    // The login is trimmed, a leading @ is dropped, and an empty result becomes null. For example,
    // " @some-user " becomes some-user, and "@" alone becomes null.
    val wanted = login?.trim()?.removePrefix("@")?.ifEmpty { null }
    // Only a non-null login is checked; null skips validation and is passed to link as is.
    if (wanted != null && !GitHubAccounts.valid(wanted)) {
      throw DashboardException(
        "DASHBOARD_BAD_LOGIN",
        "\"$wanted\" is not a GitHub login: letters, digits and single hyphens, at most 39.",
        400,
      )
    }
    val counted = counted(range)
    val person = counted.person(author)
      ?: throw DashboardException("DASHBOARD_NO_AUTHOR", "No one called $author committed here.", 404)
    // The folder chosen from the person's first listed commit goes to link together with the
    // person and the login.
    people.link(folderOf(counted, counted.byAuthor[person.id]?.firstOrNull()?.sha), person, wanted)
    // The account is read back through githubAccount. That counts the range again, which the
    // counted cache serves while the key is unchanged.
    return githubAccount(range, author)
  }

  // The query is trimmed and lower-cased for the key only, while authorsCard receives it as given.
  // The newline keeps "ab" with limit 12 apart from "ab1" with limit 2.
  override suspend fun authors(range: DashboardRange, query: String, limit: Int): AuthorsResponse =
    plain("authors", range, "${query.trim().lowercase()}\n$limit") { authorsCard(query, limit, it) }

  // asked(author) makes " Ann " and "ann" share one cached card, while the card itself resolves
  // the author as given.
  override suspend fun authorSummary(range: DashboardRange, author: String?): AuthorSummaryResponse =
    plain("author-summary", range, asked(author)) { authorSummaryCard(author, it) }

  override suspend fun authorRhythm(range: DashboardRange, author: String?): AuthorRhythmResponse =
    plain("author-rhythm", range, asked(author)) { authorRhythmCard(author, it) }

  override suspend fun authorFootprint(range: DashboardRange, author: String?): AuthorFootprintResponse =
    mapped("author-footprint", range, asked(author)) { counted, codeMap ->
      authorFootprintCard(author, counted, codeMap)
    }

  override suspend fun authorWork(range: DashboardRange, author: String?): AuthorWorkResponse =
    mapped("author-work", range, asked(author)) { counted, codeMap ->
      authorWorkCard(author, counted, codeMap)
    }

  override suspend fun authorImpact(range: DashboardRange, author: String?, limit: Int): AuthorImpactResponse =
    mapped("author-impact", range, "${asked(author)}\n$limit") { counted, codeMap ->
      authorImpactCard(author, limit, counted, codeMap)
    }

  override suspend fun authorCollaborators(
    range: DashboardRange,
    author: String?,
    limit: Int,
  ): AuthorCollaboratorsResponse =
    mapped("author-collaborators", range, "${asked(author)}\n$limit") { counted, codeMap ->
      authorCollaboratorsCard(author, limit, counted, codeMap)
    }

  override suspend fun authorCommits(
    range: DashboardRange,
    author: String?,
    limit: Int,
    page: Int,
    area: String?,
    file: String?,
    kind: String?,
  ): AuthorCommitsResponse {
    // Slashes are trimmed from both ends, so "/src/app/" and "src/app" filter alike.
    val module = area?.trim('/')
    // A blank file becomes null and does not filter.
    val path = file?.trim()?.ifEmpty { null }
    val wanted = kind?.trim()?.lowercase()?.ifEmpty { null }
    // Kinds are compared after trimming and lower-casing, so " AI " matches ai. Anything outside
    // ai, fix and reworked is a 400.
    if (wanted != null && wanted !in COMMIT_KINDS) {
      throw DashboardException(
        "DASHBOARD_UNKNOWN_CARD",
        "No such kind of commit: $wanted. Use ${COMMIT_KINDS.joinToString(", ")}.",
        400,
      )
    }
    // Without any filter, the plain list with no map is used. Its key holds only author, limit and
    // page.
    if (module != null || path != null || wanted != null) {
      // Every filter value goes into the key text, with nulls written as "null", so each
      // combination is cached apart.
      val asked = "${asked(author)}\n$limit\n$page\n$module\n$path\n$wanted"
      // Reworked needs the rework outcomes, which only the facts carry. This path therefore builds
      // facts instead of going through mapped.
      if (wanted == "reworked") {
        // Reworked commits are listed from the full facts and kept under their own card key.
        val facts = facts(range)
        // This shares its card name with the mapped path below. The asked text here always ends in
        // reworked, and the map part comes from the facts.
        return kept(key(facts.counted, facts.mapId, "author-commits-of", asked)) {
          val places = Places.of(facts.map)
          CommitList.of(
            authored(facts.counted, author),
            limit,
            page,
            { commit -> reworkedThere(facts, places, module, path, commit) },
          )
        }
      }

      // Filtered lists need the code map as well.
      return mapped("author-commits-of", range, asked) { counted, codeMap ->
        authorCommitsWantedCard(author, limit, page, module, path, wanted, counted, codeMap)
      }
    }
    return plain("author-commits", range, "${asked(author)}\n$limit\n$page") { authorCommitsCard(author, limit, page, it) }
  }

    // Both filters must hold, but each may be met by a different file of the commit. A null filter
    // always passes.
    private fun touches(
        commit: GitCommit,
        places: Places,
        module: String?,
        path: String?,
    ): Boolean {
        // The module filter maps each file's current path to a module through Places and compares
        // the result.
        if (module != null && commit.files.none { places.module(it.pathNow) == module }) return false
        if (path != null && commit.files.none { it.pathNow == path }) return false
        return true
    }

    override suspend fun commit(
        range: DashboardRange,
        sha: String,
        limit: Int,
    ): CommitDetailResponse? {
        // The sha is trimmed and lower-cased before commitCard does its prefix match.
        val wanted = sha.trim().lowercase()
        // Fewer than MIN_SHA characters is a 400. For example, "abc12" has five and is refused
        // before anything is counted.
        if (wanted.length < MIN_SHA) {
            throw DashboardException(
                "DASHBOARD_NO_COMMIT", "Give at least 6 characters of the commit's sha.", 400,
            )
        }
        // The normalized prefix and the limit form the key text.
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
        // Facts bundle the count, map, lineage, rework and scores, and are cached themselves. The
        // rework, scores, compare and team-scores cards therefore reuse one build per count and
        // map.
        val facts = facts(range)
        return kept(key(facts.counted, facts.mapId, "author-rework", "${asked(author)}\n$limit")) {
            facts.rework.of(authored(facts.counted, author), limit)
        }
    }

    override suspend fun authorScores(
        range: DashboardRange,
        author: String?,
    ): AuthorScoresResponse? {
        // Scores come from the cached facts, keyed by the normalized author.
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
        // A blank name to compare with is refused before anything is counted.
        if (other.isBlank()) {
            throw DashboardException("DASHBOARD_NO_AUTHOR", "Say who to compare with.", 400)
        }
        val facts = facts(range)
        // Both names go through asked in the given order, so comparing A with B and B with A are
        // separate cards.
        return kept(key(facts.counted, facts.mapId, "author-compare", "${asked(author)}\n${asked(other)}")) {
            Compare.of(
                facts.counted, facts.map, facts.rework, facts.scores,
                authored(facts.counted, author), authored(facts.counted, other),
            )
        }
    }

    // Each member name goes through AskedAuthor before the names are joined with newlines. The
    // list, in its given order, forms the key text.
    override suspend fun team(
        range: DashboardRange,
        members: List<String>,
    ): TeamResponse? = mapped("team", range, members.joinToString("\n", transform = AskedAuthor(this))) { counted, map -> teamCard(members, counted, map) }

    override suspend fun teamScores(
        range: DashboardRange,
        members: List<String>,
    ): TeamScoresResponse? {
        val facts = facts(range)
        // members resolves names against the facts' count, with the same rules and limit as the
        // team card.
        return kept(key(facts.counted, facts.mapId, "team-scores", members.joinToString("\n", transform = AskedAuthor(this)))) {
            TeamScores.of(facts.counted, facts.rework, facts.scores, members(facts.counted, members))
        }
    }

    // Resolve the named members, or take the first few people when none are named.
    private fun members(
        counted: Counted,
        asked: List<String>,
    ): List<Person> {
        // Names are trimmed, blanks are dropped and exact duplicates are removed before they are
        // counted.
        val named =
            asked
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
        // The limit applies to distinct non-blank names before they are resolved. Two spellings of
        // one person therefore still count twice here.
        if (named.size > DashboardManager.TEAM_MAX) {
            throw DashboardException(
                "DASHBOARD_TOO_MANY", "Compare at most 12 people at once.", 400,
            )
        }
        // With no names, the first TEAM people of the count are taken, in the count's own order.
        return if (named.isEmpty()) {
            counted.people.take(DashboardManager.TEAM)
        } else {
            // Each name is resolved with authored, which throws a 404 when none matches. Two names
            // for the same person collapse into one.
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

    internal suspend fun facts(range: DashboardRange): Facts = coroutineScope {
        // The code map loads in a child coroutine while the range is counted. If either fails,
        // coroutineScope cancels the other and rethrows.
        val map = async(block = CurrentCodeMap(this@DefaultDashboardManager))
        val counted = counted(range)
        val ready = map.await()
        // Lineage is traced for this count within the folder's Git scope, after the map is ready.
        val lineage = lineages.of(scope(), counted)
        // The map bit carries identity, not just the snapshot id.
        val mapId = ready.snapshot + "#" + System.identityHashCode(ready)
        // The facts are cached under the card name facts with empty asked text. Rework and scores
        // are built only when the cache has no entry, so a new map object with the same snapshot
        // gets fresh facts.
        kept(key(counted, mapId, "facts", "")) {
            val rework = Rework(counted, lineage, ready)
            Facts(counted, ready, mapId, lineage, rework, Scores(counted, ready, rework))
        }
    }

    /** The author name trimmed and lower-cased; empty when absent. */
    internal fun asked(author: String?): String = author?.trim()?.lowercase().orEmpty()

    /** Resolves the author among the counted people; throws when no one matches. */
    internal fun authored(counted: Counted, author: String?): Authored {
        // who may turn a login or loose name into a person id. Whatever it returns is looked up by
        // counted.person, and no match is a 404.
        val person = counted.person(who(counted, author))
            ?: throw DashboardException("DASHBOARD_NO_AUTHOR", "No one committed in this range.", 404)
        return Authored(counted, person)
    }

    /** Bare names resolve by login first, then by name compared on letters and digits only. */
    private fun who(counted: Counted, author: String?): String? {
        // A leading @ is dropped, so "@jane-doe" is looked up as jane-doe. The value returned is
        // still either the author as given or a person id.
        val requested = author?.trim()?.removePrefix("@").orEmpty()
        // Empty input, text containing @ and name: forms are returned unchanged for counted.person
        // to resolve.
        if (requested.isEmpty() || '@' in requested || requested.startsWith("name:")) return author
        // If the count's author index already resolves the text, it is passed on unchanged.
        if (counted.authors.resolve(requested) != null) return author
        val login = requested.lowercase()
        // Next, the people's logins are compared ignoring case, and the first match's id is
        // returned.
        counted.people.firstOrNull { people.login(it)?.lowercase() == login }?.id?.let { return it }
        // Fall back on the name with everything but letters and digits dropped.
        return counted.people.firstOrNull { it.name.squashed() == login.squashed() }?.id ?: author
    }

    // Keeps only letters and digits, lower-cased. For example, "Jane Doe" and "jane.doe" both
    // become janedoe.
    private fun String.squashed() = lowercase().filter(Char::isLetterOrDigit)

    // Builds cards that need only the count. The key's map part is null, so these cards never
    // change with the code map.
    private suspend fun <T> plain(
        card: String,
        range: DashboardRange,
        asked: String = "",
        payload: (Counted) -> T,
    ): T {
        val counted = counted(range)
        return kept(key(counted, null, card, asked)) { payload(counted) }
    }

    // Builds cards that also read the code map, which loads in parallel with the count, as in
    // facts.
    private suspend fun <T> mapped(
        card: String,
        range: DashboardRange,
        asked: String = "",
        payload: (Counted, CodeMap) -> T,
    ): T = coroutineScope {
        val map = async(block = CurrentCodeMap(this@DefaultDashboardManager))
        val counted = counted(range)
        val ready = map.await()
        // The map part joins the snapshot with the map object's identity hash. A rebuilt map with
        // the same snapshot therefore still yields a new key.
        val mapId = ready.snapshot + "#" + System.identityHashCode(ready)
        kept(key(counted, mapId, card, asked)) { payload(counted, ready) }
    }

    // The first field joins branch, open folder and repository dirs, for example
    // main@/work/app#api,web. The day of the count's now makes cards rebuild once the date
    // changes.
    private fun key(counted: Counted, map: String?, card: String, asked: String) = CardKey(
        counted.history.branch.orEmpty() + "@" + root() + "#" +
            counted.covers.repositories.joinToString(","),
        counted.history.head,
        counted.history.since,
        counted.day(counted.now),
        counted.you,
        map,
        card,
        asked,
    )

    // The cards cache holds Any, so the cast to T relies on each card name always being built by
    // payloads of one type. A hit returns the earlier value without running payload.
    private suspend fun <T> kept(key: CardKey, payload: () -> T): T =
        cards.get(key, CardPayload(payload)) as T

    /** The open folder, or a [WorkspaceException] when none is open. */
    internal fun root(): Path = workspace.root ?: throw WorkspaceException(404, "No folder open")

    /** The folder's Git scope, or a [DashboardException] when it holds no repository. */
    private suspend fun scope(): GitScope {
        // The scope is looked up on the IO dispatcher, and cancelling the caller interrupts the
        // lookup.
        val root = root()
        return runInterruptible(Dispatchers.IO) { scopes.scope(root) }
            ?: throw DashboardException("DASHBOARD_NOT_A_REPOSITORY",
                    "This folder holds no Git repository, so there is no history to count.")
    }

    /** The only part's folder, or null when the scope spans several repositories. */
    private suspend fun one(): Path? = scope().parts.singleOrNull()?.folder

    /** The scope's id, or empty when there is no repository or the open folder is its single repository. */
    internal fun scopeTag(): String {
        // Unlike scope, this runs on the calling thread and returns empty instead of throwing when
        // there is no repository. root still throws when no folder is open.
        val root = root()
        val scope = scopes.scope(root) ?: return ""
        val only = scope.parts.singleOrNull()
        // The result is empty only when the single part's folder equals the open folder's real
        // path. Opening a subfolder, or a real path that cannot be read, gives the scope id.
        return if (only != null && only.folder == runCatching { root.toRealPath() }.getOrNull()) "" else scope.id
    }

    /** The folder of the repository [sha] was counted from, else the scope's first folder. */
    private suspend fun folderOf(counted: Counted, sha: String?): Path {
        // The scope is read again rather than taken from the count.
        val scope = scope()
        // origins is filled only when several parts were merged. For a single repository or an
        // unknown sha the match fails, and the first part's folder is used.
        return scope.parts.firstOrNull { it.dir == sha?.let { s -> counted.origins[s] } }?.folder
            ?: scope.parts.first().folder
    }

    /** A file's text at [sha] (HEAD when null), or null when it can't be read. */
    internal suspend fun code(sha: String?, path: String): String? {
        // partOf picks the repository part that holds the path, and a path outside every part
        // gives null.
        val scope = scope()
        val part = scope.partOf(path) ?: return null
        // The path is made relative to the part's repository. For example, with part dir svc,
        // svc/a/Main.kt is read as a/Main.kt; an empty dir leaves the path as it is.
        val inside = if (part.dir.isEmpty()) path else path.removePrefix("${part.dir}/")
        return runInterruptible(Dispatchers.IO) {
            // A folder that is not a repository, a sha that does not resolve, or a file that
            // cannot be read all end in null.
            GitRepository.shared(part.folder)?.use { git ->
                val revision = if (sha == null) git.head() else git.resolve(sha)
                revision?.let { git.text(it, inside) }
            }
        }
    }

  private suspend fun counted(range: DashboardRange): Counted {
    val root = root()
    val scope: GitScope = scope()
    // One clock reading serves the range start, the day and the count, so all three agree within
    // this call.
    val now = clock()
    val since = range.since(now, zone)
    // Each part is read on its own chosen branch, or its default. A part whose history is null is
    // dropped instead of failing the whole count.
    val read = scope.parts.mapNotNull { part ->
      val branch = runInterruptible(Dispatchers.IO) {
        GitRepository.shared(part.folder)?.use { branchOf(part.folder, it) }
      }
      histories.history(part.folder, since, branch)?.under(part.dir)?.let { part to it }
    }
    // The count fails only when every part yields nothing.
    if (read.isEmpty()) {
      throw DashboardException(
        "DASHBOARD_NOT_A_REPOSITORY",
        "This folder holds no Git repository, so there is no history to count.",
      )
    }
    val history = GitHistory.merged(read.map { it.second })
    // Which part each commit came from, only needed when several parts are merged.
    val origins = if (read.size < 2) {
      // A single part needs no origins, because folderOf falls back on the first part's folder
      // anyway.
      emptyMap()
    } else {
      // With several parts, each sha maps to its part's dir. A sha found in two parts keeps the
      // later part's dir, since toMap keeps the last pair.
      read.flatMap { (part, h) -> h.commits.map { it.sha to part.dir } }.toMap()
    }
    val first = scope.parts.first().folder
    // The identity comes from the first part's folder only and is kept under that folder for
    // ME_AGE.
    val me = mes.get(first.toString()) {
      // A failing identity lookup counts as no identity.
      val user = runInterruptible(Dispatchers.IO) {
        runCatching { this@DefaultDashboardManager.user(first) }.getOrNull()
      }
      Me(user)
    }.user
    // The calendar day in the zone joins the key, so counts rebuild after midnight even when the
    // head is unchanged.
    val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Unlike the card key, the count key uses the scope id instead of the repository list and adds
    // the user's email, so a different identity recounts.
    val key = CountedKey(
      "${history.branch ?: ""}@$root#${scope.id}",
      history.head,
      since,
      day,
      me?.email,
    )
    // MergedCount builds the count only on a miss, using the parts read, the origins and the
    // identity.
    return counteds.get(
      key,
      MergedCount(history, range, now, this, me, origins, scope, read),
    )
  }

  // Cancels the scope handed to the caches built here. A history cache passed in was not built on
  // it.
  override fun close() {
    scope.cancel()
  }

    // The card builders below only pick the maker and forward arguments. Caching and keys stay in
    // plain and mapped.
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

    private fun authorsCard(query: String, limit: Int, counted: Counted): AuthorsResponse =
        PeopleList.of(counted, query, limit)

    // Author cards resolve the author inside the payload, so an unknown author surfaces as a 404
    // from the card build.
    private fun authorSummaryCard(author: String?, counted: Counted): AuthorSummaryResponse =
        Summary.of(authored(counted, author))

    private fun authorRhythmCard(author: String?, counted: Counted): AuthorRhythmResponse =
        Rhythm.of(authored(counted, author))

    private fun authorFootprintCard(author: String?, counted: Counted, map: CodeMap): AuthorFootprintResponse =
        Footprint.of(authored(counted, author), map)

    private fun authorWorkCard(author: String?, counted: Counted, map: CodeMap): AuthorWorkResponse =
        WorkKinds.of(authored(counted, author), map)

    private fun authorImpactCard(author: String?, limit: Int, counted: Counted, map: CodeMap): AuthorImpactResponse =
        Impact.of(authored(counted, author), map, limit)

    private fun authorCollaboratorsCard(
        author: String?,
        limit: Int,
        counted: Counted,
        map: CodeMap,
    ): AuthorCollaboratorsResponse = Collaborators.of(authored(counted, author), map, limit)

    private fun authorCommitsCard(author: String?, limit: Int, page: Int, counted: Counted): AuthorCommitsResponse =
        CommitList.of(authored(counted, author), limit, page)

    /** A commit that was reworked later and touches the asked module and path. */
    private fun reworkedThere(facts: Facts, places: Places, module: String?, path: String?, commit: GitCommit): Boolean {
        // A commit with no rework outcome counts as reworked zero times and is left out.
        val outcome = facts.rework.outcomes[commit.sha]
        return (outcome?.reworked ?: 0) > 0 && touches(commit, places, module, path)
    }

    /** A commit that touches the asked module and path and, when a kind is asked, is of that kind. */
    private fun wantedThere(places: Places, module: String?, path: String?, wanted: String?, commit: GitCommit): Boolean =
        touches(commit, places, module, path) && (
            wanted == null ||
                wanted == "ai" && Marks.assistant(commit) != null ||
                wanted == "fix" && Marks.fix(commit)
            )

    // The kind reworked never reaches wantedThere, because authorCommits sends it through facts.
    // ai needs an assistant mark, and fix needs a fix mark.
    @Suppress("LongParameterList")
    private fun authorCommitsWantedCard(
        author: String?,
        limit: Int,
        page: Int,
        module: String?,
        path: String?,
        wanted: String?,
        counted: Counted,
        map: CodeMap,
    ): AuthorCommitsResponse {
        // Places is built once per card from the map and reused for every commit the filter
        // checks.
        val places = Places.of(map)
        return CommitList.of(authored(counted, author), limit, page) { commit ->
            wantedThere(places, module, path, wanted, commit)
        }
    }

    /** The one commit of the range whose sha starts with what was asked. */
    private fun commitCard(wanted: String, limit: Int, counted: Counted): CommitDetailResponse {
        // Only commits of this range are searched, so a commit outside it is not found even if the
        // repository has it.
        val matches = counted.commits.filter { it.sha.startsWith(wanted) }
        // Zero matches and several matches are both 404, each with its own message. For example,
        // abc123 matching two commits asks for more of the sha.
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

    /** The configured Git identity, cached per folder; `null` when there is none. */
    private class Me(val user: GitUser?)

    // Keys the counted cache by branch, open folder and scope id, head, range start, day and the
    // user's email.
    private data class CountedKey(
        val root: String,
        val head: String?,
        val since: Long?,
        val day: LocalDate,
        val you: String?,
    )

    // Holds the cache sizes, ages, registered cache names and limits used above.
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

        // Declared after COMMIT_KINDS, but as a const its value is already set when that set is
        // built.
        private const val REWORKED_KIND = "reworked"

        const val PICTURES_NAME = "github-avatar-lookups"
        const val INTERRUPTED = "DASHBOARD_INTERRUPTED"

        /** The shortest commit hash accepted. */
        private const val MIN_SHA = 6
    }
}
