/*
 * Exercises the dashboard's AI author jobs from end to end: written insights and reviews, one-shot
 * questions, and turns whose events arrive as pairs of a sequence number and an event. Most tests
 * build a fresh manager through TestRepository. The turn tests also give that manager a store
 * under a temporary state folder, so that a second manager over the same folder can replay or
 * recover a turn that the first one left behind.
 */
package com.altatix.dashboard

import com.altatix.client.Json
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.dashboard.DashboardRange.ALL
import com.altatix.dashboard.TestRepository.ALICE
import com.altatix.dashboard.TestRepository.BOB
import com.altatix.dashboard.turn.StoredTurn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withTimeout

/** The AI jobs over the stand-in model, and the turns they run as. */
class AiJobsTest {

    /**
     * Collects every event of a turn from position 0 until the flow ends. assertNotNull fails the
     * test when the turn is unknown, and the two-minute timeout makes a flow that never completes
     * fail instead of hanging the build.
     */
    private suspend fun DefaultDashboardManager.events(turn: String) =
        withTimeout(120_000) { assertNotNull(followAuthorTurn(turn, 0)).toList() }

    @Test
    fun insightsAreWrittenFromTheDigestAndReadBack() = test {
        val dashboard = TestRepository.manager()
        assertEquals("none", dashboard.authorInsights(ALL, "alice")!!.state)
        // Before anything is written, the insights read back as state "none". Writing with no
        // extra text must give state "ready", at least one insight, and at least one citation on
        // each insight.
        val written = dashboard.writeAuthorInsights(ALL, "alice", null)!!
        assertEquals("ready" to "stand-in", written.state to written.model)
        assertTrue(written.insights.isNotEmpty())
        assertTrue(written.insights.all { it.cites.isNotEmpty() })
        val read = dashboard.authorInsights(ALL, "alice")!!
        assertEquals("ready", read.state)
        assertEquals(written.insights, read.insights)
    }

    @Test
    fun askAnswersAboutTheAuthorFromTheirFacts() = test {
        val answer = TestRepository.shared.askAuthor(ALL, "alice", "How many commits did she make?")!!
        assertEquals(ALICE.email, answer.author.id)
        assertEquals("stand-in", answer.model)
        assertTrue("6 of 12" in answer.answer, answer.answer)
    }

    @Test
    fun reviewIsWrittenCitingCommitsItOpenedAndReadBack() = test {
        val dashboard = TestRepository.manager()
        assertEquals("none", dashboard.authorReview(ALL, "alice")!!.state)
        val written = dashboard.writeAuthorReview(ALL, "alice", null, false)!!
        assertEquals("ready", written.state)
        assertTrue(written.dimensions.size >= 3)
        // The review must have three or more dimensions and report opening four or more commits.
        // Every commit it cites must be one of this author's, checked against their first 20
        // commits on page 0.
        assertTrue(written.commitsRead >= 4)
        val alices = dashboard.authorCommits(ALL, "alice", 20, 0).commits.map { it.sha }
        val cited = written.dimensions.flatMap { it.findings }.flatMap { it.evidence }.filter { it.type == "commit" }
        assertTrue(cited.isNotEmpty() && cited.all { it.target in alices })
        val read = dashboard.authorReview(ALL, "alice")!!
        assertEquals("ready" to written.headline, read.state to read.headline)
    }

    @Test
    fun reviewStartedAsATurnEndsWithTheReview() = test {
        val dashboard = TestRepository.manager()
        val events = dashboard.events(assertNotNull(dashboard.startAuthorReview(ALL, "bob", null, true)))
        // A review turn opens with "started", passes at least one "step", and ends with the review
        // event and then "done". Because the review sits second to last, its person is read from
        // that position.
        assertEquals("started", events.first().second.type)
        assertTrue(events.any { it.second.type == "step" })
        assertEquals(listOf("review", "done"), events.takeLast(2).map { it.second.type })
        assertEquals(BOB.email, events[events.size - 2].second.review!!.person.id)
    }

    @Test
    fun questionTurnIsFollowedLiveAndReplayedAfterARestart() = test {
        val state = TestRepository.temp("turns")
        val store = TestRepository.turnStore(state)
        val first = TestRepository.manager(state, turns = store)
        val turn = assertNotNull(first.startAskAuthor(ALL, "alice", "What does she work on?"))
        val live = first.events(turn)
        assertEquals("started", live.first().second.type)
        assertEquals(listOf("answer", "done"), live.takeLast(2).map { it.second.type })
        // Sequence numbers run 1, 2, 3 and onward with no gaps, which lets the replay below be
        // compared with the live list as a whole.
        assertEquals((1L..live.size).toList(), live.map { it.first })
        // Both the manager and the store are closed before a second manager is built from the
        // state folder alone, so the replay must come from what was persisted.
        first.close()
        store.close()

        val replayed = TestRepository.manager(state).events(turn)
        assertEquals(live, replayed)
    }

    @Test
    fun aTurnLeftRunningIsMarkedInterruptedWhenTheManagerStarts() = test {
        val state = TestRepository.temp("recover")
        val store = TestRepository.turnStore(state)
        // A turn recorded as "running" that holds only its "started" event, as if work stopped
        // partway. The manager starting over this store must add an error coded
        // DASHBOARD_INTERRUPTED and a closing "done", and must set the stored state to
        // "interrupted".
        store.open(TestRepository.folder.toString(), StoredTurn("left", "answer", ALICE.email, "all", "running", TestRepository.NOW, null))
        store.append("left", 1, Json.write(AgentEvent("started", turnId = "left")))
        val events = TestRepository.manager(state, turns = store).events("left").map { it.second }
        assertEquals(listOf("started", "error", "done"), events.map { it.type })
        assertEquals("DASHBOARD_INTERRUPTED", events[1].error!!.code)
        assertEquals("interrupted", store.turn("left")!!.state)
    }
}
