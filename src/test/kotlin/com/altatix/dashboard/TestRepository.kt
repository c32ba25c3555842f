package com.altatix.dashboard

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.codemap.CodeMapManager
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.dashboard.avatar.GitHubAvatarSource
import com.altatix.dashboard.turn.TurnSchema
import com.altatix.dashboard.turn.TurnStore
import com.altatix.sqlite.SqliteDatabase
import com.altatix.stubs.StandInChatModel
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.PersonIdent

/** Runs a suspending test body. */
fun test(block: suspend CoroutineScope.() -> Unit) = runBlocking(block = block)

/**
 * A small Git repository made once per run, and managers over it joined as a host joins them.
 *
 * On `main`, newest last (all times UTC, the clock [NOW] six days after the last):
 *  1 skeleton  Alice (alice@acme.com)  Mon 27 Jan 09:00  add src/app/Main.kt 7, src/app/Util.kt 5, docs/README.md 3
 *  2 store     Bob                     Wed 29 Jan 10:00  add src/app/Store.kt 13, Main.kt +2
 *  3 tests     Alice (noreply)         Mon  3 Feb 14:00  add src/test/UtilTest.kt 9, Util.kt +1
 *  4 helpers   Carol                   Mon 10 Feb 11:00  add src/app/Helpers.kt 7
 *  5 fix       Alice (noreply)         Wed 12 Feb 15:00  "Fix …": Store.kt +3 -4, the 4 lines Bob wrote in 2
 *  6 caching   Bob                     Mon 17 Feb 10:00  Store.kt +1, Util.kt +1, Main.kt +1
 *  7 revert    Bob                     Wed 19 Feb 10:00  Revert "Add store caching": -1 -1 -1
 *  8 rename    Alice (noreply)         Mon 24 Feb 16:00  src/app/Helpers.kt → src/app/Text.kt
 *  9 assisted  Carol + Claude trailer  Mon  3 Mar 09:30  Text.kt +1, add src/test/TextTest.kt 9
 * 10 readme    Dave                    Sat  8 Mar 17:00  docs/README.md +1
 * 11 tidy      Alice (alice@acme.com)  Mon 10 Mar 11:00  Main.kt +1 -1 (her own line of 1)
 * 12 helpers2  Alice (noreply)         Fri 14 Mar 10:00  Util.kt +1, Store.kt +1
 * and on `feature/export`, from 12: 13 export, Bob, Sat 15 Mar 10:00, add src/app/Export.kt 3;
 * on `twins`, from 12: an empty commit whose message was searched for so its sha starts as 12's does
 * (every sha is fixed by the contents, names and times above: change any, and search the nonce again).
 */
object TestRepository {
    // Every range, bucket and age is measured from this fixed clock, not the real one.
    val NOW: Long = Instant.parse("2025-03-20T12:00:00Z").toEpochMilli()

    // Alice commits under two addresses with one name, so she is one author with two emails.
    val ALICE = Who("Alice Smith", "101+alice@users.noreply.github.com")
    val ALICE_WORK = Who("Alice Smith", "alice@acme.com")
    val BOB = Who("Bob Jones", "102+bob@users.noreply.github.com")
    val CAROL = Who("Carol White", "103+carol@users.noreply.github.com")
    val DAVE = Who("Dave Brown", "dave@acme.com")

    class Who(val name: String, val email: String)

    /** Each commit's sha by its name above. */
    val shas = LinkedHashMap<String, String>()

    // Built once, on first use. Every manager reads this same folder.
    val folder: Path by lazy { build(temp("repo")) }

    private fun build(root: Path): Path {
        Git.init().setDirectory(root.toFile()).setInitialBranch("main").call().use { git ->
            git.repository.config.apply { setString("remote", "origin", "url", "https://github.com/acme/demo.git") }.save()
            fun commit(name: String, who: Who, at: String, message: String, files: Map<String, String?>) {
                files.forEach { (path, text) ->
                    val file = root.resolve(path)
                    // A null text deletes the file. This is how the rename commit is made: delete
                    // Helpers.kt and write the same text as Text.kt.
                    if (text == null) Files.delete(file) else {
                        Files.createDirectories(file.parent)
                        Files.writeString(file, text)
                    }
                }
                git.add().addFilepattern(".").call()
                // The first add stages new and changed files. This one, with setUpdate, stages the
                // deletions the first does not record.
                git.add().setUpdate(true).addFilepattern(".").call()
                // The fixed names, times and zone for author and committer keep every sha the same
                // across runs. Turning off signing keeps local Git config from changing the
                // commit.
                val ident = PersonIdent(who.name, who.email, Instant.parse(at), ZoneOffset.UTC)
                shas[name] = git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).setSign(false).call().name
            }
            commit("skeleton", ALICE_WORK, "2025-01-27T09:00:00Z", "Add app skeleton", mapOf(
                MAIN to main("greet", false, false), UTIL to util(), README to "# Demo\n\nA small demo app.\n"))
            commit("store", BOB, "2025-01-29T10:00:00Z", "Add item store", mapOf(
                STORE to store(fixed = false), MAIN to main("greet", true, false)))
            commit("tests", ALICE, "2025-02-03T14:00:00Z", "Add util tests", mapOf(
                "src/test/UtilTest.kt" to test("UtilTest", "greets", "Util.greet(\"you\")", "Hello, you"),
                UTIL to util("shout")))
            commit("helpers", CAROL, "2025-02-10T11:00:00Z", "Add text helpers", mapOf(HELPERS to helpers()))
            commit("fix", ALICE, "2025-02-12T15:00:00Z", "Fix parsing of empty items in the store", mapOf(
                STORE to store(fixed = true)))
            commit("caching", BOB, "2025-02-17T10:00:00Z", "Add store caching", mapOf(
                STORE to store(fixed = true, more = "    fun cached(): List<String> = items.toList()\n"),
                UTIL to util("shout", "cache"), MAIN to main("greet", true, true)))
            commit("revert", BOB, "2025-02-19T10:00:00Z",
                "Revert \"Add store caching\"\n\nThis reverts commit ${shas["caching"]}.\n", mapOf(
                    STORE to store(fixed = true), UTIL to util("shout"), MAIN to main("greet", true, false)))
            commit("rename", ALICE, "2025-02-24T16:00:00Z", "Rename helpers to text", mapOf(
                HELPERS to null, TEXT to helpers()))
            commit("assisted", CAROL, "2025-03-03T09:30:00Z",
                "Add text formatting\n\nCo-authored-by: Claude <noreply@anthropic.com>\n", mapOf(
                    TEXT to helpers("    fun title(text: String): String = text.replaceFirstChar { it.uppercase() }\n"),
                    "src/test/TextTest.kt" to test("TextTest", "titles", "Helpers.title(\"abc\")", "Abc")))
            commit("readme", DAVE, "2025-03-08T17:00:00Z", "Update readme", mapOf(
                README to "# Demo\n\nA small demo app.\nRun it with main.\n"))
            commit("tidy", ALICE_WORK, "2025-03-10T11:00:00Z", "Tidy main entry point", mapOf(
                MAIN to main("shout", true, false)))
            commit("helpers2", ALICE, "2025-03-14T10:00:00Z", "Add util and store helpers", mapOf(
                UTIL to util("shout", "whisper"),
                STORE to store(fixed = true, more = "    fun isEmpty(): Boolean = items.isEmpty()\n")))
            // feature/export starts from helpers2.
            git.checkout().setCreateBranch(true).setName("feature/export").call()
            commit("export", BOB, "2025-03-15T10:00:00Z", "Add export", mapOf(
                "src/app/Export.kt" to "package app\n\nfun export(store: Store): Int = store.count()\n"))
            // Return to main first, so twins also starts from helpers2.
            git.checkout().setName("main").call()
            git.checkout().setCreateBranch(true).setName("twins").call()
            val ident = PersonIdent(BOB.name, BOB.email, Instant.parse("2025-03-16T10:00:00Z"), ZoneOffset.UTC)
            // The commit is empty; only its message shapes the sha. Keep the message as it is, or
            // the twins test loses its shared six characters.
            shas["twin"] = git.commit().setMessage("Twin 2520691\n").setAllowEmpty(true)
                .setAuthor(ident).setCommitter(ident).setSign(false).call().name
            // Leaves HEAD on main, the branch managers open first.
            git.checkout().setName("main").call()
        }
        return root
    }

    const val MAIN = "src/app/Main.kt"
    const val UTIL = "src/app/Util.kt"
    const val STORE = "src/app/Store.kt"
    const val HELPERS = "src/app/Helpers.kt"
    const val TEXT = "src/app/Text.kt"
    const val README = "docs/README.md"

    // Each flag adds exactly one line, which gives the +1/-1 counts in the table, e.g. cached adds
    // Main.kt +1.
    private fun main(call: String, store: Boolean, cached: Boolean) = buildString {
        append("package app\n\n")
        if (store) append("import app.Store\n")
        append("import app.Util\n\nfun main() {\n    println(Util.$call(\"world\"))\n")
        if (store) append("    println(Store().count())\n")
        if (cached) append("    println(Store().cached())\n")
        append("}\n")
    }

    private fun util(vararg more: String) = buildString {
        append("package app\n\nobject Util {\n    fun greet(name: String): String = \"Hello, \" + name\n")
        // Each extra name is one line, like "shout" in tests and "whisper" in helpers2.
        more.forEach { append("    fun $it(name: String): String = greet(name).lowercase()\n") }
        append("}\n")
    }

    // The unfixed store is 13 lines. The fix swaps its 3-line add and 1-line parse for 3 new
    // lines: +3 -4.
    private fun store(fixed: Boolean, more: String = "") = buildString {
        append("package app\n\nclass Store {\n    private val items = mutableListOf<String>()\n\n")
        if (fixed) {
            append("    fun add(item: String) = items.add(item.trim())\n\n")
            append("    fun parse(line: String): List<String> =\n")
            append("        line.split(\",\").map { it.trim() }.filter { it.isNotEmpty() }\n\n")
        } else {
            append("    fun add(item: String) {\n        items.add(item)\n    }\n\n")
            append("    fun parse(line: String): List<String> = line.split(\",\")\n\n")
        }
        append("    fun count(): Int = items.size\n").append(more).append("}\n")
    }

    private fun helpers(more: String = "") =
        "package app\n\nobject Helpers {\n    fun trim(text: String): String = text.trim()\n\n" +
            "    fun words(text: String): List<String> = text.split(\" \")\n$more}\n"

    private fun test(name: String, fn: String, call: String, expected: String) =
        "package app\n\nimport kotlin.test.Test\nimport kotlin.test.assertEquals\n\nclass $name {\n" +
            "    @Test\n    fun $fn() = assertEquals(\"$expected\", $call)\n}\n"

    /** A new temporary folder, removed when the run ends. */
    fun temp(name: String): Path = Files.createTempDirectory("dashboard-$name").also { dir ->
        Runtime.getRuntime().addShutdownHook(Thread { dir.toFile().deleteRecursively() })
    }

    // ---- the host's part ----

    fun turnStore(state: Path) = TurnStore(SqliteDatabase(state.resolve("turns.db"), TurnSchema.schema))

    /** A manager over [folder] as the example host builds it, with the clock at [NOW] and the zone UTC. */
    fun manager(
        state: Path = temp("state"),
        ai: Boolean = true,
        github: String? = null,
        turns: TurnStore = turnStore(state),
    ): DefaultDashboardManager {
        // Each call gets fresh state, a new cache, turn store and accounts file, over the one
        // shared repository.
        val workspace = WorkspaceManager(folder)
        return DefaultDashboardManager(
            workspace,
            CodeMapManager(workspace),
            clock = { NOW },
            zone = ZoneOffset.UTC,
            models = if (ai) AiModels(AiModels.Settings(true, "stand-in"), StandInChatModel()) else null,
            disk = DiskCache(state.resolve("cache")),
            registry = CacheRegistry(),
            turnStore = turns,
            avatarSource = github?.let { GitHubAvatarSource(api = it, pictures = it) } ?: GitHubAvatarSource(),
            accounts = GitHubAccounts(state.resolve("accounts.json")),
        )
    }

    /** One manager with AI, shared by the tests that only read. */
    val shared: DefaultDashboardManager by lazy { manager() }
}
