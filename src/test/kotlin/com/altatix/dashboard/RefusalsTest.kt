/*
 * Checks what the dashboard refuses: bad ranges, shas, names, questions and AI jobs run with the
 * AI off. Each refusal must fail with a DashboardException or AiFailure carrying the expected
 * code, and a dashboard refusal may also be checked for its status. The refused helper returns the
 * caught exception so that a test can also look at its message.
 */
package com.altatix.dashboard

import com.altatix.ai.AiFailure
import com.altatix.dashboard.DashboardRange.ALL
import com.altatix.dashboard.TestRepository.shas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** What the jobs refuse, each with its code. */
class RefusalsTest {
    private val dashboard = TestRepository.shared

    /**
     * Being inline lets the block call the manager's suspend functions from the calling coroutine.
     * A null status leaves the status unchecked.
     */
    private inline fun refused(code: String, status: Int? = null, block: () -> Unit): DashboardException {
        val refusal = assertFailsWith<DashboardException>(block = block)
        assertEquals(code, refusal.code)
        status?.let { assertEquals(it, refusal.status) }
        return refusal
    }

    @Test
    fun aRangeIsOneOfTheFourOrTheDefault() {
        // A range name is trimmed and matched without regard to case, and null falls back to
        // MONTH.
        refused("DASHBOARD_UNKNOWN_RANGE", 400) { DashboardRange.of("5") }
        assertEquals(ALL, DashboardRange.of(" ALL "))
        assertEquals(DashboardRange.MONTH, DashboardRange.of(null))
    }

    @Test
    fun aShaMustBeSixCharactersAndNameOneCommit() = test {
        // Five characters are refused as a bad request, while a well-formed prefix that matches no
        // commit gives 404.
        refused("DASHBOARD_NO_COMMIT", 400) { dashboard.commit(ALL, "2ac34", 10) }
        refused("DASHBOARD_NO_COMMIT", 404) { dashboard.commit(ALL, "ffffff0", 10) }
        // On `twins` two commits start with the same six characters; a seventh tells them apart.
        val twins = TestRepository.manager().apply { chooseBranch("twins") }
        val helpers = shas.getValue("helpers2")
        assertEquals(helpers.take(6), shas.getValue("twin").take(6))
        // An ambiguous six-character prefix also gives 404 and puts the match count in the
        // message. A seventh character picks out the single commit.
        val ambiguous = refused("DASHBOARD_NO_COMMIT", 404) { twins.commit(ALL, helpers.take(6), 10) }
        assertTrue(ambiguous.message.startsWith("2 commits start with"))
        assertEquals(helpers, twins.commit(ALL, helpers.take(7), 10)!!.commit.sha)
    }

    @Test
    fun namesThatNameNothingAreRefused() = test {
        refused("DASHBOARD_UNKNOWN_BRANCH", 400) { dashboard.chooseBranch("nope") }
        refused("DASHBOARD_BAD_LOGIN", 400) { dashboard.linkGitHub(ALL, "alice", "bad--login") }
        refused("DASHBOARD_NO_AUTHOR", 400) { dashboard.compareAuthors(ALL, "alice", " ") }
        refused("DASHBOARD_UNKNOWN_CARD", 400) { dashboard.authorCommits(ALL, "alice", 20, 0, null, null, "big") }
        // Thirteen names are over the team limit.
        refused("DASHBOARD_TOO_MANY", 400) { dashboard.team(ALL, (1..13).map { "person$it" }) }
    }

    @Test
    fun aQuestionIsSomethingAndAtMostTwoThousandCharacters() = test {
        refused("DASHBOARD_BAD_QUESTION", 400) { dashboard.startAskAuthor(ALL, "alice", "  ") }
        // 2001 characters is one past the question limit, and the insights text is refused at 501
        // characters.
        refused("DASHBOARD_BAD_QUESTION", 400) { dashboard.askAuthor(ALL, "alice", "?".repeat(2001)) }
        refused("DASHBOARD_BAD_QUESTION", 400) { dashboard.writeAuthorInsights(ALL, "alice", "x".repeat(501)) }
    }

    @Test
    fun withoutAModelTheAiJobsSayAiIsOff() = test {
        // With the AI off, reading the cards reports "off". Every job that would call a model
        // throws an AiFailure coded AI_OFF.
        val off = TestRepository.manager(ai = false)
        assertEquals("off", off.authorInsights(ALL, "alice")!!.state)
        assertEquals("off", off.authorReview(ALL, "alice")!!.state)
        listOf<suspend () -> Unit>(
            { off.writeAuthorInsights(ALL, "alice", null) },
            { off.askAuthor(ALL, "alice", "What does she do?") },
            { off.startAskAuthor(ALL, "alice", "What does she do?") },
            { off.startAuthorReview(ALL, "alice", null, false) },
        ).forEach { job -> assertEquals("AI_OFF", assertFailsWith<AiFailure> { job() }.code) }
    }
}
