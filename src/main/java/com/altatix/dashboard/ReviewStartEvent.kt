/*
 * Runs one author review with the stored arguments and wraps the response as an agent event of
 * type "review".
 */
package com.altatix.dashboard

import com.altatix.ai.session.SessionStep
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorReviewResponse

internal class ReviewStartEvent(
  private val reviews: AuthorReviews,
  private val range: DashboardRange,
  private val author: String,
  private val prompt: String,
  private val fresh: Boolean,
) {
  suspend operator fun invoke(watching: suspend (SessionStep) -> Unit): AgentEvent {
    // The watching callback is passed unchanged to the review call.
    val response: AuthorReviewResponse = reviews.review(range, author, prompt, fresh, watching)
    return AgentEvent(type = "review", review = response)
  }
}
