/*
 * Defines the dashboard_turns table: one row per run, keyed by id, with workspace indexed and
 * sequence set by TurnStore.open.
 */
package com.altatix.dashboard.turn

import org.jetbrains.exposed.v1.core.Table

/** One row per turn, ordered by a monotonic [sequence]. */
object TurnsTable : Table("dashboard_turns") {
    val id = varchar("id", 64)
    val workspace = varchar("workspace", 1024).index()
    val kind = varchar("kind", 16)
    val person = varchar("person", 512)
    val range = varchar("range", 16)
    val state = varchar("state", 16)
    val startedAt = long("started_at")
    val sequence = long("sequence")
    /**
     * Nullable for running turns; TurnStore.end fills it in.
     */
    val endedAt = long("ended_at").nullable()
    override val primaryKey = PrimaryKey(id)
}
