package com.altatix.ai.session

/**
 * A session's limits: model replies, tool calls, wall time, one tool call's time ([tool], ms), how
 * often results may be cut down, and the tokens the model may write per reply.
 */
data class SessionBudget(
    val iterations: Int,
    val toolUses: Int,
    val wallMillis: Long,
    val tool: Long = 30_000L,
    val truncations: Int = 12,
    val maxOutputTokens: Int? = null,
)
