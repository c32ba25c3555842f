/*
 * Turns a flow of pairs into a flow of their events, wrapping each collector in a
 * WriteMapCollector before collecting the source.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AgentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WriteMapFlow(
  private val source: Flow<Pair<Any, AgentEvent>>,
) : Flow<AgentEvent> {
  override suspend fun collect(collector: FlowCollector<AgentEvent>) {
    source.collect(WriteMapCollector<Pair<Any, AgentEvent>>(collector))
  }
}
