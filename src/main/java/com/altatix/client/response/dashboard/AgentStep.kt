package com.altatix.client.response.dashboard

/** One step an agent took: its kind, text, the tool it called and what came back. */
data class AgentStep(
    val kind: String,
    val text: String?,
    val tool: String?,
    val detail: String?,
)
