package com.altatix.dashboard.turn

/**
 * One row of the turns table - the persisted header of a run. Its events live
 * in [TurnEventsTable], not here.
 */
data class StoredTurn(
    val id: String,
    val kind: String,
    val person: String,
    val range: String,
    val state: String,
    val startedAt: Long,
    val endedAt: Long?,
) {
    /**
     * Values of the state column; each fits its 16-character limit, and running() selects only
     * RUNNING.
     */
    companion object {
        const val RUNNING = "running"
        const val FINISHED = "finished"
        const val FAILED = "failed"
        const val INTERRUPTED = "interrupted"
    }
}
