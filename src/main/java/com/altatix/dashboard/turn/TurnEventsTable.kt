package com.altatix.dashboard.turn

import org.jetbrains.exposed.v1.core.Table

/** The event log: every event of every turn, keyed by turn and position. */
object TurnEventsTable : Table("dashboard_turn_events") {
    val turn = varchar("turn_id", 64)
    val position = long("position")
    val event = text("event")
    /**
     * A repeated position within one turn violates this key, so append fails.
     */
    override val primaryKey = PrimaryKey(turn, position)
}
