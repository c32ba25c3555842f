package com.altatix.dashboard

import com.altatix.ai.session.SessionStep
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AgentStep

/** Pushes one `step` event of a turn to the stream and the store. */
internal class StepPublisher(
    private val receiver: AuthorTurns,
    private val id: String,
) : suspend (SessionStep) -> Unit {
    /**
     * Copies the step's kind, text, tool and detail into a `step` event under this turn's id.
     */
    override suspend fun invoke(step: SessionStep) {
        receiver.publish(
            id,
            AgentEvent(
                type = "step",
                step = AgentStep(step.kind, step.text, step.tool, step.detail),
            ),
        )
    }
}
