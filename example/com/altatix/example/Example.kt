/*
 * Runs one dashboard call from the command line. main reads the workspace folder, the call name
 * and the name=value pairs, then builds a DefaultDashboardManager whose turn database, disk cache
 * and GitHub account file all live in one state folder, and hands over to run. run turns the pairs
 * into typed arguments, picks the manager method by call name and prints the result as pretty
 * JSON. The three streaming calls go through follow instead, which prints the turn id and then one
 * JSON line per event. Dashboard and AI failures end with exit code 1 and their code on stderr.
 */
package com.altatix.example

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.client.Json
import com.altatix.client.request.ChatAbout
import com.altatix.codemap.CodeMapManager
import com.altatix.dashboard.DashboardException
import com.altatix.dashboard.DashboardRange
import com.altatix.dashboard.DefaultDashboardManager
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.dashboard.avatar.GitHubAvatarSource
import com.altatix.dashboard.turn.TurnSchema
import com.altatix.dashboard.turn.TurnStore
import com.altatix.sqlite.SqliteDatabase
import com.altatix.stubs.StandInChatModel
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Does a host's part for one call: opens [args]`[0]` as the workspace, builds the dashboard with
 * its parts in a state folder, calls the `DashboardManager` method named by `args[1]` with the
 * `name=value` arguments that follow, and prints the result as JSON.
 */
fun main(args: Array<String>) {
    // Without both a folder and a call there is nothing to run. Exit code 2 keeps usage errors
    // apart from call failures, which exit with 1.
    if (args.size < 2) {
        System.err.println("usage: <folder> <call> [name=value ...]  (state=<folder>, github=<base url>)")
        exitProcess(2)
    }
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val call = args[1]
    // Each pair is split at its first '='. Example: a=b=c maps a to b=c, and an argument with no
    // '=' maps its whole text to an empty value. A repeated name keeps its last value.
    val given = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=', "") }
    // state and github come in with the call's own arguments. Without state, the folder is a fixed
    // path under the JVM temporary directory, so later runs on the same machine reuse its turns
    // and caches.
    val state = Path.of(given["state"] ?: "${System.getProperty("java.io.tmpdir")}/altatix-dashboard")
    val github = given["github"]

    val workspace = WorkspaceManager(folder)
    val registry = CacheRegistry()
    // The turn store gets its own file in the state folder. It is held in a variable so main can
    // close it after the manager.
    val turnStore = TurnStore(SqliteDatabase(state.resolve("turns.db"), TurnSchema.schema))
    // When github is given, that one base URL serves both the API and the pictures. Otherwise the
    // avatar source keeps its defaults.
    val manager = DefaultDashboardManager(
        workspace,
        CodeMapManager(workspace),
        models = AiModels(AiModels.Settings(available = true, model = "stand-in"), StandInChatModel()),
        disk = DiskCache(state.resolve("cache")),
        registry = registry,
        turnStore = turnStore,
        avatarSource = github?.let { GitHubAvatarSource(api = it, pictures = it) } ?: GitHubAvatarSource(),
        accounts = GitHubAccounts(state.resolve("github-accounts.json")),
    )
    // Only DashboardException and AiFailure are turned into exit code 1 with their code printed.
    // Any other exception leaves main from here.
    val code = try {
        runBlocking { run(manager, registry, call, given) }
        0
    } catch (e: DashboardException) {
        System.err.println("${e.code}: ${e.message}")
        1
    } catch (e: AiFailure) {
        System.err.println("${e.code}: ${e.message}")
        1
    }
    // Closing must come before exitProcess, which does not return. The manager closes first, then
    // the turn store it was built with.
    manager.close()
    turnStore.close()
    exitProcess(code)
}

/**
 * Every shared argument is parsed up front, even the ones the chosen call ignores. The defaults
 * are limit 10, page 0, empty members and about lists, an empty question and fresh false.
 */
private suspend fun run(manager: DefaultDashboardManager, registry: CacheRegistry, call: String, given: Map<String, String>) {
    val range = DashboardRange.of(given["range"])
    val author = given["author"]
    // A missing or non-numeric value falls back to the default, so limit=abc is read as 10.
    fun int(name: String, default: Int) = given[name]?.toIntOrNull() ?: default
    val limit = int("limit", 10)
    // members=a, b becomes [a, b], because each comma-separated name is trimmed.
    val members = given["members"]?.split(',')?.map { it.trim() }.orEmpty()
    val question = given["question"].orEmpty()
    // Each item is split at its first colon, so about=file:src/A.kt gives ChatAbout(file,
    // src/A.kt). An item with no colon gives its whole text for both parts.
    val about = given["about"]?.split(',')?.map { ChatAbout(it.substringBefore(':'), it.substringAfter(':')) }.orEmpty()
    // Only the exact text true turns fresh on. Any other value leaves it off.
    val fresh = given["fresh"] == "true"
    // Each call name maps to one manager method. avatar prints only the content type and byte
    // count. The start and follow calls return early through follow because they stream events. An
    // unknown name throws a 404 DashboardException, which main reports.
    val result: Any? = when (call) {
        "branches" -> manager.branches()
        "chooseBranch" -> manager.chooseBranch(given["name"])
        "pulse" -> manager.pulse(range)
        "hotSpots" -> manager.hotSpots(range, limit)
        "areas" -> manager.areas(range)
        "ownership" -> manager.ownership(range)
        "tests" -> manager.tests(range)
        "contributors" -> manager.contributors(range, limit)
        "rhythm" -> manager.rhythm(range)
        "quadrant" -> manager.quadrant(range)
        "coupling" -> manager.coupling(range, int("page", 0))
        "treemap" -> manager.treemap(range)
        "age" -> manager.age(range)
        "risk" -> manager.risk(range)
        "workMix" -> manager.workMix(range)
        "commitSizes" -> manager.commitSizes(range)
        "avatar" -> manager.avatar(range, author.orEmpty())?.let { mapOf("contentType" to it.contentType, "bytes" to it.bytes.size) }
        "githubAccount" -> manager.githubAccount(range, author.orEmpty())
        "linkGitHub" -> manager.linkGitHub(range, author.orEmpty(), given["login"])
        "authors" -> manager.authors(range, given["query"].orEmpty(), limit)
        "authorSummary" -> manager.authorSummary(range, author)
        "authorRhythm" -> manager.authorRhythm(range, author)
        "authorFootprint" -> manager.authorFootprint(range, author)
        "authorWork" -> manager.authorWork(range, author)
        "authorImpact" -> manager.authorImpact(range, author, limit)
        "authorCollaborators" -> manager.authorCollaborators(range, author, limit)
        "authorCommits" -> manager.authorCommits(range, author, limit, int("page", 0), given["area"], given["file"], given["kind"])
        "commit" -> manager.commit(range, given["sha"].orEmpty(), limit)
        "authorInsights" -> manager.authorInsights(range, author)
        "writeAuthorInsights" -> manager.writeAuthorInsights(range, author, given["prompt"])
        "askAuthor" -> manager.askAuthor(range, author, question, about = about)
        "authorRework" -> manager.authorRework(range, author, limit)
        "authorScores" -> manager.authorScores(range, author)
        "compareAuthors" -> manager.compareAuthors(range, author, given["other"].orEmpty())
        "team" -> manager.team(range, members)
        "teamScores" -> manager.teamScores(range, members)
        "authorReview" -> manager.authorReview(range, author)
        "writeAuthorReview" -> manager.writeAuthorReview(range, author, given["prompt"], fresh)
        "startAuthorReview" -> return follow(manager, manager.startAuthorReview(range, author, given["prompt"], fresh), 0)
        "startAskAuthor" -> return follow(manager, manager.startAskAuthor(range, author, question, about = about), 0)
        "followAuthorTurn" -> return follow(manager, given["turn"], int("after", 0).toLong())
        "caches" -> registry.reports()
        else -> throw DashboardException("DASHBOARD_UNKNOWN_CARD", "No such call: $call.", 404)
    }
    // A null result, such as a missing avatar, prints as JSON null.
    println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))
}

/** Prints the turn's id, then each of its events as it comes, until the turn is done. */
private suspend fun follow(manager: DefaultDashboardManager, turn: String?, after: Long) {
    // The turn id line comes before any event, even when the id is null.
    println(Json.write(mapOf("turn" to turn)))
    // A null turn ends in DASHBOARD_NO_TURN. That happens when a start call gave none, when turn
    // was not passed, or when followAuthorTurn gives null. after is passed on unchanged.
    val events = turn?.let { manager.followAuthorTurn(it, after) }
        ?: throw DashboardException("DASHBOARD_NO_TURN", "No turn called $turn.", 404)
    // collect suspends until the flow completes, so the process keeps printing until the turn is
    // done. Each event goes out as one compact JSON line together with its position.
    events.collect { (position, event) -> println(Json.write(mapOf("position" to position, "event" to event))) }
}
