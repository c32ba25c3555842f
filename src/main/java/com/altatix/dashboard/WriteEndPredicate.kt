/*
 * Tests whether an agent event's type is "review" or "error".
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AgentEvent

internal class WriteEndPredicate {
  suspend operator fun invoke(event: AgentEvent) = event.type == "review" || event.type == "error"
}
