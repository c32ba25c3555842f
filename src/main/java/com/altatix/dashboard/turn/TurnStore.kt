/*
 * Keeps turns and their event logs in the dashboard SQLite database, with writes run in db.write
 * and reads in db.read. open creates a turn with the next sequence number. append adds numbered
 * events to it, and end records its final state and end time. Readers fetch a turn by id, the
 * newest turn of a given shape, the events after a position, or every turn still running.
 */
package com.altatix.dashboard.turn

import com.altatix.sqlite.SqliteDatabase
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greater
import org.jetbrains.exposed.v1.core.statements.InsertStatement
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/**
 * Reads and appends recorded turns. The turn's sequence is assigned here, not
 * by the database.
 */
class TurnStore(private val db: SqliteDatabase) : AutoCloseable {
    /** Opens a turn under the next sequence number. */
    fun open(workspace: String, turn: StoredTurn): InsertStatement<Number> =
        db.write {
            // Reads the highest sequence and adds one in the same write, so an empty table gives 1
            // and a top sequence of 7 gives 8. The numbering spans all workspaces, not each
            // workspace separately.
            val next =
                (
                    TurnsTable
                        .selectAll()
                        .orderBy(TurnsTable.sequence, SortOrder.DESC)
                        .limit(1)
                        .firstOrNull()
                        ?.get(TurnsTable.sequence) ?: 0L
                ) + 1
            TurnsTable.insert {
                it[TurnsTable.sequence] = next
                it[id] = turn.id
                it[TurnsTable.workspace] = workspace
                it[kind] = turn.kind
                it[person] = turn.person
                it[range] = turn.range
                it[state] = turn.state
                it[startedAt] = turn.startedAt
                it[endedAt] = turn.endedAt
            }
        }

    /**
     * The caller supplies positions. The (turn, position) primary key makes a repeated position
     * for the same turn fail the insert.
     */
    fun append(
        turn: String,
        position: Long,
        json: String,
    ) = db.write {
        TurnEventsTable.insert {
            it[TurnEventsTable.turn] = turn
            it[TurnEventsTable.position] = position
            it[event] = json
        }
    }

    fun end(
        turn: String,
        state: String,
        at: Long,
    ): Int =
        db.write {
            // Returns the count of updated rows, so 0 means no turn has that id.
            TurnsTable.update({ TurnsTable.id eq turn }) {
                it[TurnsTable.state] = state
                it[TurnsTable.endedAt] = at
            }
        }

    fun turn(id: String): StoredTurn? =
        db.read {
            TurnsTable
                .selectAll()
                .where { TurnsTable.id eq id }
                .firstOrNull()
                ?.let(::of)
        }

    /** The newest turn of this shape in this workspace, if any. */
    fun latest(
        workspace: String,
        kind: String,
        person: String,
        range: String,
    ): StoredTurn? =
        db.read {
            // Picks by sequence rather than startedAt, so the turn opened most recently wins even
            // when start times tie.
            TurnsTable
                .selectAll()
                .where {
                    (TurnsTable.workspace eq workspace) and
                        (TurnsTable.kind eq kind) and
                        (TurnsTable.person eq person) and
                        (TurnsTable.range eq range)
                }.orderBy(TurnsTable.sequence, SortOrder.DESC)
                .limit(1)
                .firstOrNull()
                ?.let(::of)
        }

    fun events(
        turn: String,
        after: Long = 0,
    ): List<Pair<Long, String>> =
        db.read {
            // Positions must be strictly greater than after, so the default 0 skips position 0.
            // With after = 5, it returns 6, 7 and onward in ascending order.
            TurnEventsTable
                .selectAll()
                .where { (TurnEventsTable.turn eq turn) and (TurnEventsTable.position greater after) }
                .orderBy(TurnEventsTable.position, SortOrder.ASC)
                .map { it[TurnEventsTable.position] to it[TurnEventsTable.event] }
        }

    /** Turns still in the running state. */
    fun running(): List<StoredTurn> =
        db.read {
            // No order is requested, so rows come back in no defined order.
            TurnsTable
                .selectAll()
                .where { TurnsTable.state eq StoredTurn.RUNNING }
                .map(::of)
        }

    /**
     * Workspace and sequence are not copied into StoredTurn.
     */
    private fun of(row: ResultRow) =
        StoredTurn(
            row[TurnsTable.id],
            row[TurnsTable.kind],
            row[TurnsTable.person],
            row[TurnsTable.range],
            row[TurnsTable.state],
            row[TurnsTable.startedAt],
            row[TurnsTable.endedAt],
        )

    override fun close() = db.close()
}
