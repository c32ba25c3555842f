package com.altatix.dashboard.turn

import com.altatix.sqlite.SqliteDatabase

/** The dashboard's own database: the turns and their events. */
object TurnSchema {
    /**
     * WAL mode lets readers proceed while a write is in progress.
     */
    val schema: SqliteDatabase.Schema =
        SqliteDatabase.Schema(version = 2, tables = listOf(TurnsTable, TurnEventsTable), wal = true)
}
