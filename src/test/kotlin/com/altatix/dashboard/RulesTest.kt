/*
 * Checks the rules the dashboard's jobs rest on by building small inputs and asserting exact
 * results: who counts as one person, how the time span picks its buckets, how the on-disk codecs
 * round-trip and reject tampered bytes, what commit subjects and trailers mark, and which remotes
 * give a GitHub slug. The AI tests read the shared TestRepository manager and drive InsightWriter
 * and AuthorReview with StandInChatModel. The review test depends on call order: one submission is
 * refused before any commit is opened, and a second is kept only after four diffs are opened
 * through the commit_diff tool.
 */
package com.altatix.dashboard

import com.altatix.ai.AiModels
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import com.altatix.dashboard.DashboardRange.ALL
import com.altatix.dashboard.avatar.GitHubSlug
import com.altatix.dashboard.insight.AuthorDigest
import com.altatix.dashboard.insight.AuthorReview
import com.altatix.dashboard.insight.AuthorTools
import com.altatix.dashboard.insight.InsightWriter
import com.altatix.dashboard.review.Marks
import com.altatix.dashboard.store.CommitCodec
import com.altatix.dashboard.store.LineageCodec
import com.altatix.git.GitCommit
import com.altatix.git.GitFileChange
import com.altatix.git.GitHistory
import com.altatix.git.GitRemoval
import com.altatix.stubs.StandInChatModel
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.DayOfWeek
import java.time.ZoneOffset
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the jobs rest on: people, buckets, the disk codecs, commit marks, slugs and the AI checks. */
class RulesTest {

    /**
     * Builds a commit where only the author, email, time, subject and footer vary; the sha is
     * always "0", the time fills both time slots, and the commit is never a merge and always
     * mainline.
     */
    private fun commit(author: String, email: String, time: Long = 0, subject: String = "Change", footer: List<String> = emptyList()) =
        GitCommit("0", emptyList(), author, email, time, time, 0, subject, 0, footer, emptyList(), merge = false, mainline = true)

    @Test
    fun authorsJoinAddressesAndNamesSeenTogether() {
        // Ann appears under two addresses and two spellings of her name; root shares one name
        // across two addresses; Ben has no address; Cy uses a GitHub noreply address.
        val commits = listOf(
            commit("Ann Lee", "ann@home.org"), commit("ann  lee", "Ann@Work.com"), commit("Ann L", "ann@home.org"),
            commit("root", "x@a.com"), commit("root", "y@b.com"), commit("Ben", ""),
            commit("Cy", "7+cy@users.noreply.github.com"),
        )
        val authors = Authors(commits)
        assertEquals(listOf("ann@home.org", "ann@home.org", "ann@home.org", "x@a.com", "y@b.com", "name:ben"), commits.take(6).map(authors::key))
        assertEquals(listOf("ann@home.org", "ann@work.com"), authors.emails("ann@home.org"))
        assertEquals("Ann Lee", authors.name("ann@home.org"))
        // Five people: Ann, the two root addresses, Ben and Cy.
        assertEquals(5, authors.count)
        // Resolving trims and lower-cases the input, so an alias maps back to the person's key.
        assertEquals("ann@home.org", authors.resolve(" ANN@WORK.COM"))
        // A bare name finds Cy's noreply address.
        assertEquals("7+cy@users.noreply.github.com", authors.resolve("cy"))
        assertNull(authors.resolve("nobody"))
    }

    @Test
    fun bucketsAreDaysThenWeeksThenMonthsAsTheSpanGrows() {
        val now = TestRepository.NOW
        // One commit placed daysBack days before NOW, counted over the whole range in UTC.
        fun buckets(daysBack: Long) = Buckets(
            Counted(GitHistory(listOf(commit("A", "a@x.org", now - daysBack * 86_400_000L)), "main", "h", null), ALL, now, ZoneOffset.UTC),
        )
        // The thresholds sit between 44 and 45 days (day to week) and between 727 and 728 days
        // (week to month).
        assertEquals(listOf("day", "week", "week", "month"), listOf(44L, 45L, 727L, 728L).map { buckets(it).bucket })
        // Forty-four days back gives 45 daily starts, so both the first and the last day are
        // counted.
        assertEquals(45, buckets(44).starts.size)
        assertEquals(DayOfWeek.MONDAY, buckets(100).starts.first().dayOfWeek)
        assertEquals(1, buckets(800).starts.first().dayOfMonth)
        // A bucket's millis is its start at UTC midnight, which is NOW floored to a whole day.
        assertEquals(TestRepository.NOW / 86_400_000L * 86_400_000L, buckets(0).let { it.millis(it.starts.single()) })
    }

    /**
     * use closes the stream, which finishes the deflate output before the bytes are read; without
     * that the tail would be missing.
     */
    private fun deflate(write: DataOutputStream.() -> Unit): ByteArray =
        ByteArrayOutputStream().also { bytes -> DataOutputStream(DeflaterOutputStream(bytes)).use(write) }.toByteArray()

    /**
     * Together with deflate, this lets a test change the raw bytes and compress them again, so the
     * codec's checks see a well-formed stream with a bad body.
     */
    private fun inflate(bytes: ByteArray) = InflaterInputStream(bytes.inputStream()).readBytes()

    @Test
    fun commitCodecRoundTripsAnyFileAndRefusesCorruptBytes() {
        // The second path holds a lone high surrogate, so the round trip has to keep text that is
        // not valid UTF-16.
        val files = listOf(
            GitFileChange("src/a.kt", null, "modified", 3, 1, false),
            GitFileChange("src/\uD800é.kt", "old/b.kt", "renamed", 0, 0, false),
            GitFileChange("logo.png", null, "copied", 0, 0, true),
        )
        val bytes = CommitCodec.encode(files)
        assertEquals(files, CommitCodec.decode(bytes))
        // Each of these four inputs must decode to null: bytes cut off at the end, one byte too
        // many, a changed leading byte, and a short hand-made body.
        assertNull(CommitCodec.decode(bytes.copyOf(bytes.size - 4)))
        assertNull(CommitCodec.decode(deflate { write(inflate(bytes)); writeByte(0) }))
        assertNull(CommitCodec.decode(deflate { write(inflate(bytes).also { it[0] = 2 }) }))
        assertNull(CommitCodec.decode(deflate { writeByte(1); writeInt(1); writeByte(9) }))
    }

    @Test
    fun lineageCodecKeepsUnresolvedApartFromEmptyAndRefusesCorruptBytes() {
        val removals = listOf(GitRemoval("src/a.kt", "0123abcd", 4), GitRemoval("src/b.kt", "4567ef01", 1))
        val bytes = LineageCodec.encode(removals)
        assertEquals(removals, LineageCodec.decode(bytes)!!.removals)
        // Encoding null must give back null removals, and encoding an empty list must give back an
        // empty list; the two cases stay apart.
        assertNull(LineageCodec.decode(LineageCodec.encode(null))!!.removals)
        assertEquals(emptyList(), LineageCodec.decode(LineageCodec.encode(emptyList()))!!.removals)
        // Unresolved, yet claiming a removal: nothing the encoder writes.
        assertNull(LineageCodec.decode(deflate { writeByte(1); writeBoolean(false); writeInt(1); CommitCodec.text(this, "a.kt"); CommitCodec.text(this, "0123"); writeInt(2) }))
        assertNull(LineageCodec.decode(bytes.copyOf(bytes.size / 2)))
        // A negative removal count is refused.
        assertNull(LineageCodec.decode(deflate { writeByte(1); writeBoolean(true); writeInt(-1) }))
    }

    @Test
    fun marksReadAssistantsFixesRevertsAndTellingSubjects() {
        assertEquals("Claude", Marks.assistant(commit("Ann", "a@x.org", footer = listOf("Co-authored-by: Claude <noreply@anthropic.com>"))))
        assertEquals("Cursor", Marks.assistant(commit("Ann", "a@x.org", footer = listOf("Generated-by: Cursor"))))
        assertEquals("Copilot", Marks.assistant(commit("Copilot[bot]", "198982749+Copilot@users.noreply.github.com")))
        assertNull(Marks.assistant(commit("Ann", "a@x.org", footer = listOf("Co-authored-by: Ben <ben@x.org>"))))
        // "Prefix the names" contains "fix" and "Add debugger" contains "bug", yet neither counts
        // as a fix.
        assertEquals(
            listOf(true, true, true, false, false),
            listOf("Fix crash on start", "Hotfix: login", "Revert \"Add x\"", "Prefix the names", "Add debugger").map {
                Marks.fix(commit("Ann", "a@x.org", subject = it))
            },
        )
        // The reverted subject is read from between the quotes.
        assertEquals("Add store caching", Marks.reverts(commit("Bob", "b@x.org", subject = "Revert \"Add store caching\"")))
        assertNull(Marks.reverts(commit("Bob", "b@x.org", subject = "Add store caching")))
        assertEquals(listOf(true, false, false), listOf("Fix parsing of items", "wip on parser", "Update").map(Marks::telling))
    }

    @Test
    fun githubSlugIsReadFromEveryFormOfAGitHubRemote() {
        val demo = GitHubSlug("acme", "demo")
        listOf(
            "https://github.com/acme/demo.git", "https://github.com/acme/demo/", "git@github.com:acme/demo.git",
            "ssh://git@github.com/acme/demo.git", "git://github.com/acme/demo", "ssh://git@ssh.github.com:443/acme/demo.git",
        ).forEach { assertEquals(demo, GitHubSlug.parse(it), it) }
        // Rejected inputs: null, a non-GitHub host, an owner with no repository, and an https URL
        // written with scp-style user and colon.
        listOf(null, "https://gitlab.com/acme/demo.git", "https://github.com/acme", "https://git@github.com:acme/demo.git")
            .forEach { assertNull(GitHubSlug.parse(it), it) }
    }

    @Test
    fun insightWriterKeepsOnlyInsightsTheFactsBack() = test {
        val dashboard = TestRepository.shared
        val digest = AuthorDigest.of(
            dashboard.authorSummary(ALL, "alice"), dashboard.authorRhythm(ALL, "alice"),
            dashboard.authorFootprint(ALL, "alice"), dashboard.authorWork(ALL, "alice"),
            dashboard.authorImpact(ALL, "alice", 15), dashboard.authorCollaborators(ALL, "alice", 8), 4,
        )
        // The default detail quotes 6 of 12 commits, which matches Alice's six of the twelve main
        // commits in TestRepository; the default citation is the lower-case "m1".
        fun insight(title: String, detail: String = "They made 6 of the 12 commits.", kind: String = "focus", cites: String = "\"m1\"") =
            """{"kind":"$kind","title":"$title","detail":"$detail","cites":[$cites]}"""
        fun read(headline: String, vararg insights: String) =
            InsightWriter.read("Here it is: ```json\n{\"headline\":\"$headline\",\"insights\":[${insights.joinToString()}]}\n```", digest)

        // Of the six insights, only the first is kept: the second repeats its title, and the
        // others cite an unknown id, name a fact id in their text, quote a number no fact holds,
        // or use a kind that is not allowed.
        val written = assertNotNull(read(
            "Half of the commits, in 3 areas",
            insight("Kept"), insight("Kept"), insight("Unknown fact", cites = "\"Z9\""), insight("Fact id in text", "As M1 says."),
            insight("Invented number", "They made 4242 commits."), insight("Not a kind", kind = "praise"),
        ))
        assertEquals(listOf("Kept"), written.insights.map { it.title })
        // The citation "m1" resolves to the digest's M1 fact.
        assertEquals(listOf(digest.facts.getValue("M1")), written.insights.single().cites)
        assertEquals("Half of the commits, in 3 areas", written.headline)
        // A headline with an invented number is dropped while its insights are kept.
        assertNull(read("They made 4242 commits", insight("Kept"))!!.headline)
        // When no insight is left, the whole result is null.
        assertNull(read("Nothing stands", insight("Invented number", "They made 4242 commits.")))
        // A reply with no JSON gives null.
        assertNull(InsightWriter.read("I cannot answer that.", digest))
    }

    @Test
    fun reviewSubmitCheckRefusesWhatCannotBeCheckedAndKeepsWhatCan() = test {
        val dashboard = TestRepository.shared
        val facts = dashboard.facts(ALL)
        val alice = facts.counted.person("alice")!!
        // The tools are built over the same facts as the dashboard, with dashboard::code supplying
        // file contents for diffs.
        val tools = AuthorTools(facts.counted, facts.map, alice, facts.rework, facts.lineage, facts.scores, dashboard::code)
        tools.given(tools.digest(alice).text)
        val models = AiModels(AiModels.Settings(true, "stand-in"), StandInChatModel())
        val review = AuthorReview(models, models, tools)
        fun finding(basis: String, vararg evidence: String) =
            """{"claim":"They made 6 of the 12 commits.","basis":"$basis","evidence":[${evidence.joinToString { "\"$it\"" }}]}"""
        fun dimension(id: String, summary: String, vararg findings: String) =
            """{"id":"$id","summary":"$summary","findings":[${findings.joinToString()}]}"""
        fun submit(vararg dimensions: String) = review.check(Json.mapper.readTree("""{"dimensions":[${dimensions.joinToString()}],"limits":[]}"""))
        val fix = TestRepository.shas.getValue("fix")

        // One refusal lists every problem together: an unknown dimension, the number 4242, a
        // citation no tool returned, a "read" basis with no code read, and no commits opened.
        val refusal = assertFailsWith<SessionRefusal> {
            submit(
                dimension("charm", "Pleasant.", finding("measured", "M1")),
                dimension("design", "In 4242 places.", finding("measured", "M1")),
                dimension("ownership", "Owns the store.", finding("measured", "commit:deadbeef")),
                dimension("rhythm", "Reads code.", finding("read", "M1")),
            )
        }.message!!
        listOf("no dimension \"charm\"", "quotes 4242", "\"commit:deadbeef\", which no tool returned", "says it was read in code",
            "You opened 0 of their commits").forEach { assertContains(refusal, it) }

        val diff = tools.commits().first { it.name == "commit_diff" }
        // Opens one file in each of four of Alice's commits, so that commitsOpened reaches the
        // four the check asks for.
        listOf("skeleton" to "src/app/Main.kt", "tests" to "src/app/Util.kt", "fix" to "src/app/Store.kt", "tidy" to "src/app/Main.kt")
            .forEach { (name, file) -> diff.run(Json.mapper.readTree("""{"sha":"${TestRepository.shas[name]}","file":"$file"}""")) }
        assertEquals(4, tools.commitsOpened)
        // This succeeds because the cited fix commit, shortened to eight characters, was one of
        // the commits opened, and M1 and Store.kt come from the facts and the tools.
        val kept = submit(
            dimension("strengths", "Most of the commits.", finding("measured", "M1")),
            dimension("ownership", "The store.", finding("read", "commit:${fix.take(8)}")),
            dimension("rhythm", "Steady.", finding("inferred", "M1", "file:src/app/Store.kt")),
        )
        assertTrue(kept.startsWith("Review kept: 3 dimensions, 3 findings"), kept)
    }
}
