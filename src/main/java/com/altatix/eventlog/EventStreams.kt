package com.altatix.eventlog

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/** Per-stream event lists with positions 1, 2, 3 …, followed live until the [isTerminal] event. */
class EventStreams<T>(private val isTerminal: (T) -> Boolean) {
    /** One stream's events (position = index + 1); [count] wakes the followers. */
    private class Stream<T> {
        val events = ArrayList<T>()
        val count = MutableStateFlow(0)
        var closed = false
    }

    private val streams = ConcurrentHashMap<String, Stream<T>>()

    fun open(id: String) {
        streams[id] = Stream()
    }

    /** Appends [event] to an open stream; the terminal event closes it. Ignored for no open stream. */
    fun publish(id: String, event: T) {
        val stream = streams[id] ?: return
        synchronized(stream) {
            if (stream.closed) return
            stream.events.add(event)
            if (isTerminal(event)) {
                stream.closed = true
                streams.remove(id, stream)
            }
            stream.count.value = stream.events.size
        }
    }

    fun isOpen(id: String): Boolean = streams[id]?.let { synchronized(it) { !it.closed } } ?: false

    /** The events after position [after], then live until the terminal one; null for no open stream. */
    fun follow(id: String, after: Long = 0): Flow<Pair<Long, T>>? {
        val stream = streams[id] ?: return null
        if (synchronized(stream) { stream.closed }) return null
        return flow {
            var next = after.coerceAtLeast(0)
            while (true) {
                val batch = synchronized(stream) {
                    if (next < stream.events.size) stream.events.subList(next.toInt(), stream.events.size).toList() else emptyList()
                }
                for (event in batch) {
                    next++
                    emit(next to event)
                    if (isTerminal(event)) return@flow
                }
                val seen = next
                stream.count.first { it > seen }
            }
        }
    }
}
