package com.altatix.dashboard

import com.altatix.client.response.dashboard.AgentEvent

internal class WriteEndPredicate {
  suspend operator fun invoke(it: AgentEvent) = it.type == "review" || it.type == "error"
}
