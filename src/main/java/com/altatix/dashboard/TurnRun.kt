package com.altatix.dashboard

import com.altatix.ai.AiFailure
import com.altatix.ai.session.SessionStep
import com.altatix.client.response.ErrorResponse
import com.altatix.client.response.dashboard.AgentEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Runs one turn's work, publishing its result or a single error event, and then always `done`.
 */
internal class TurnRun(
    private val turns: AuthorTurns,
    private val turnId: String,
    private val work: suspend (onStep: suspend (SessionStep) -> Unit) -> AgentEvent,
    private val onEnd: (turnId: String) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // CancellationException is an Exception, so it must be caught before the catch-all below.
        // Otherwise the catch-all would swallow the cancellation and the coroutine would keep
        // running.
        try {
            // Steps reported by the work are published as they happen, before the final result.
            val result = work(StepPublisher(turns, turnId))
            turns.publish(turnId, result)
        } catch (e: CancellationException) {
            // Report the interruption, then rethrow so the coroutine unwinds.
            turns.publish(
                turnId,
                AgentEvent(
                    type = "error",
                    error = ErrorResponse(
                        code = "DASHBOARD_INTERRUPTED",
                        message = "The app stopped while this ran. Run it again.",
                    ),
                ),
            )
            throw e
        } catch (e: DashboardException) {
            // Dashboard failures keep their own code and message.
            turns.publish(
                turnId,
                AgentEvent(
                    type = "error",
                    error = ErrorResponse(code = e.code, message = e.message),
                ),
            )
        } catch (e: AiFailure) {
            // Typed provider failures are sent to the client as an error event.
            turns.publish(
                turnId,
                AgentEvent(
                    type = "error",
                    error = ErrorResponse(code = e.code, message = e.message),
                ),
            )
        } catch (e: Exception) {
            // Any other failure is reported with the first line of its message,
            // or the exception's class name when there is none.
            val detail = e.message?.lineSequence()?.firstOrNull() ?: e::class.simpleName.orEmpty()
            // An empty message gives an empty detail. Only a null message falls back to the class
            // name.
            turns.publish(
                turnId,
                AgentEvent(
                    type = "error",
                    error = ErrorResponse(code = "DASHBOARD_FAILED", message = detail),
                ),
            )
        } finally {
            // Always signal the end of the turn, publish `done` and drop the turn's position.
            onEnd(turnId)
            // Because this runs after onEnd and after any result or error event, `done` comes
            // last, even on cancellation.
            turns.publish(
                turnId,
                AgentEvent(
                    type = "done", turnId = turnId,
                ),
            )
            // The turn's position is removed only after `done` has been published.
            turns.positions.remove(turnId)
        }
    }
}
