package com.altatix.client.response.dashboard

import com.altatix.client.response.ErrorResponse

/** One event of an agent turn: started, step, answer, review, error or done. */
data class AgentEvent(
    val type: String,
    val turnId: String? = null,
    val step: AgentStep? = null,
    val answer: AuthorChatResponse? = null,
    val review: AuthorReviewResponse? = null,
    val error: ErrorResponse? = null,
)
