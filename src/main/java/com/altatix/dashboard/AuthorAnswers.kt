/*
 * Answers a question about one author over a dashboard range, either at once or as a session turn.
 * start checks the question, resolves the author's person id and opens a turn whose body runs the
 * private ask with the turn's step callback; the public ask passes a callback that does nothing.
 * The private ask builds an AuthorChat over that author's tools and wraps the model call in a
 * notifier work item, which ends as done, cancelled or failed. The response adds the counted
 * facts' coverage and the chosen model to the answer.
 */
package com.altatix.dashboard

import com.altatix.ai.configured
import com.altatix.ai.session.SessionStep
import com.altatix.client.request.AuthorChatTurn
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorChatResponse
import com.altatix.dashboard.insight.AuthorChat
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.util.concurrent.CancellationException

/**
 * Answers questions about one author by reading what they did. [start] runs the
 * exploration as a session turn and returns at once; [ask] answers directly.
 */
internal class AuthorAnswers(
    private val sources: AuthorSources,
    private val turns: AuthorTurns,
    private val notifier: Notifier,
) {
    /** Answers synchronously, without reporting the exploration's steps. */
    suspend fun ask(
        range: DashboardRange,
        author: String?,
        question: String,
        history: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): AuthorChatResponse = ask(range, author, question, history, about) {}

    /**
     * Begins an answer and returns its session id at once, the exploration
     * reporting its steps through the turn. A blank or too long question is a 400.
     */
    suspend fun start(
        range: DashboardRange,
        author: String?,
        question: String,
        history: List<AuthorChatTurn>,
        about: List<ChatAbout>,
    ): String {
        // Called first so a missing AI setup fails before the question is checked; the result is
        // dropped because the turn body fetches it again.
        sources.ai("Set up AI in Settings to ask about an author.")
        // Length is measured after trimming, so "  hi  " counts as 2 characters and only more than
        // 2000 trimmed characters is rejected.
        val asked = question.trim()
        if (asked.isEmpty()) throw DashboardException("DASHBOARD_BAD_QUESTION", "Ask something.", 400)
        if (asked.length > MAX_QUESTION) {
            throw DashboardException("DASHBOARD_BAD_QUESTION", "A question is at most $MAX_QUESTION characters.", 400)
        }
        // Resolving the author here makes an unknown author fail this call rather than the turn
        // that runs later.
        val loaded = sources.facts(range)
        val person = sources.authored(loaded.counted, author).person.id
        // The body gets the trimmed question and hands each step to the turn's watcher, then wraps
        // the response as an answer event of the same kind.
        val session = turns.open(ANSWER_TURN, person, sources.root().toString(), range.id) { watching ->
            val response = ask(range, author, asked, history, about, watching)
            AgentEvent(ANSWER_TURN, answer = response)
        }
        // Opening only registers the turn; start runs it, and the id returns without waiting for
        // the answer.
        turns.start(session)
        return session
    }

    /**
     * The shared path for both entry points; the checks are repeated since the public ask reaches
     * here without start.
     */
    private suspend fun ask(
        range: DashboardRange,
        author: String?,
        question: String,
        history: List<AuthorChatTurn>,
        about: List<ChatAbout>,
        watching: suspend (SessionStep) -> Unit,
    ): AuthorChatResponse {
        val ai = sources.ai("Set up AI in Settings to ask about an author.")
        val asked = question.trim()
        if (asked.isEmpty()) throw DashboardException("DASHBOARD_BAD_QUESTION", "Ask something.", 400)
        if (asked.length > MAX_QUESTION) {
            throw DashboardException("DASHBOARD_BAD_QUESTION", "A question is at most $MAX_QUESTION characters.", 400)
        }
        val root = sources.root()
        val loaded = sources.facts(range)
        val person = sources.authored(loaded.counted, author).person

        val counted = loaded.counted
        val chosen = ai.configured()
        val work =
            Work(
                "dashboard-chat",
                "Answer about ${person.name}",
                root.toString(),
                Link.productivity(),
            )
        // Begun before the try so that every outcome of the model call is reported on this work
        // item.
        val running = notifier.begin(work)
        val answer =
            try {
                val chat =
                    AuthorChat(
                        models = chosen,
                        housekeeping = ai,
                        tools = sources.tools(root, loaded, person),
                        watching = watching,
                    )
                // Turns with a blank question or answer are dropped from the history, and a null
                // answer becomes a 502 that reaches the last catch and marks the work failed.
                val given =
                    chat.ask(
                        question = asked,
                        history = history.filter { it.question.isNotBlank() && it.answer.isNotBlank() },
                        about = about,
                    ) ?: throw DashboardException("DASHBOARD_NO_ANSWER", "The model gave no answer. Ask again.", 502)
                running.done("${given.looked.size} things read.")
                given
            } catch (failure: CancellationException) {
                running.cancelled()
                throw failure
            } catch (failure: InterruptedException) {
                running.cancelled()
                throw failure
            } catch (failure: Throwable) {
                running.failed(FailureReason.of(failure))
                throw failure
            }
        // staleSince takes the counted facts' coverage, and model is the configured model, not one
        // taken from the answer.
        return AuthorChatResponse(
            staleSince = counted.covers,
            author = person,
            answer = answer.text,
            evidence = answer.evidence,
            looked = answer.looked,
            unchecked = answer.unchecked,
            model = chosen.settings.model,
        )
    }

    /**
     * Both entry points check against MAX_QUESTION, and start tags its turn and event with
     * ANSWER_TURN.
     */
    companion object {
        /** The longest question accepted, in characters. */
        const val MAX_QUESTION = 2000

        /** The turn kind. */
        const val ANSWER_TURN = "answer"
    }
}
