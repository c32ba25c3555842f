package com.altatix.dashboard

import com.altatix.ai.session.SessionStep
import com.altatix.client.Json
import com.altatix.client.response.ErrorResponse
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.dashboard.turn.StoredTurn
import com.altatix.dashboard.turn.TurnStore
import com.altatix.eventlog.EventStreams
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

/**
 * Runs author turns in the background, fans their events out to
 * whoever is watching, and records them in the [TurnStore] when one is
 * given. Without a store, turns live in memory only.
 */
class AuthorTurns internal constructor(
    private val scope: CoroutineScope,
    private val store: TurnStore?,
    private val clock: () -> Long,
) {
    /**
     * A stream closes on its done event.
     */
    private val turns = EventStreams<AgentEvent>(isTerminal = { it.type == "done" })

    /** The last position issued per turn, so appends never collide. */
    internal val positions = ConcurrentHashMap<String, AtomicLong>()

    /** One-shot launchers for turns opened but not yet started. */
    private val pending = ConcurrentHashMap<String, () -> Unit>()

    /** Close any turn the previous run left running, as interrupted. */
    fun recover() {
        // One store failure ends recovery for all remaining turns, without error.
        runCatching {
            store?.running()?.forEach { turn ->
                val next = (store.events(turn.id).lastOrNull()?.first ?: 0L) + 1L
                // Continues after the last stored position: if the last is 7, the error goes to 8
                // and done to 9.
                store.append(
                    turn.id,
                    next,
                    Json.write(
                        AgentEvent(
                            type = "error",
                            error = ErrorResponse(
                                code = "DASHBOARD_INTERRUPTED",
                                message = "The app stopped while this ran. Run it again.",
                            ),
                        ),
                    ),
                )
                store.append(turn.id, next + 1, Json.write(AgentEvent(type = "done", turnId = turn.id)))
                // These appends bypass publish, so the stored turn is ended here explicitly.
                store.end(turn.id, "interrupted", clock())
            }
        }
    }

    /** Whether a turn's stream is still live and accepts new follows. */
    fun isOpen(id: String): Boolean = turns.isOpen(id)

    /** The live stream, or null for a turn no longer in flight. */
    fun follow(id: String): Flow<Pair<Long, AgentEvent>>? = turns.follow(id)

    /**
     * Events after [after]: live while the turn's stream is open, else
     * replayed from the store. Null when the store has no such turn.
     */
    fun follow(id: String, after: Long): Flow<Pair<Long, AgentEvent>>? {
        // The live stream wins while open; the store is read only after it closes.
        turns.follow(id, after)?.let { return it }
        val store = this.store ?: return null
        // A store error counts as no such turn.
        runCatching { store.turn(id) }.getOrNull() ?: return null
        return flow {
            store.events(id, after).forEach { (position, json) ->
                emit(position to Json.mapper.readValue(json, AgentEvent::class.java))
            }
        }.flowOn(Dispatchers.IO)
    }

    /** Open a turn and return its id before its work runs. [work] gets
     *  a callback for agent steps and must return the result event.
     *  [start] launches it later. */
    fun open(
        kind: String,
        person: String,
        root: String,
        range: String,
        onEnd: (String) -> Unit = {},
        work: suspend (suspend (SessionStep) -> Unit) -> AgentEvent,
    ): String {
        val id = UUID.randomUUID().toString()
        turns.open(id)
        // Must be registered before the first publish, or publish skips the store for this turn.
        positions[id] = AtomicLong()
        runCatching {
            // A failed store write leaves the turn running in memory only.
            store?.open(root, StoredTurn(id, kind, person, range, "running", clock(), null))
        }
        publish(id, AgentEvent(type = "started", turnId = id))
        pending[id] = { launch(id, onEnd, work) }
        return id
    }

    /** Launch a turn [open] created. */
    fun start(id: String) {
        // Removal makes start one-shot; repeats and unknown ids do nothing.
        pending.remove(id)?.invoke()
    }

    /** Push an event to the stream and the store, ending the stored
     *  turn on a result or an error. */
    internal fun publish(id: String, event: AgentEvent) {
        turns.publish(id, event)
        // The live stream gets the event even for an id with no counter; only the store is
        // skipped.
        val counter = positions[id] ?: return
        // Positions start at 1, so the started event is always 1.
        val position = counter.incrementAndGet()
        // Store failures are dropped; watchers of the live stream still see the event.
        runCatching {
            store?.append(id, position, Json.write(event))
            when (event.type) {
                "answer", "review" -> store?.end(id, "finished", clock())
                "error" -> store?.end(
                    id,
                    if (event.error?.code == "DASHBOARD_INTERRUPTED") "interrupted" else "failed",
                    clock(),
                )
                else -> {}
            }
        }
    }

    private fun launch(
        id: String,
        onEnd: (String) -> Unit,
        work: suspend (suspend (SessionStep) -> Unit) -> AgentEvent,
    ) {
        scope.launch(block = TurnRun(this, id, work, onEnd))
    }
}
