/*
 * Forwards the second element of each emitted pair to the downstream collector and drops the
 * first.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AgentEvent
import kotlinx.coroutines.flow.FlowCollector

class WriteMapCollector<T>(
  private val downstream: FlowCollector<AgentEvent>,
) : FlowCollector<Pair<Any, AgentEvent>> {
  override suspend fun emit(value: Pair<Any, AgentEvent>) {
    downstream.emit(value.second)
  }
}
