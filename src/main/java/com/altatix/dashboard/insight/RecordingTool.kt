/*
 * Wraps a tool function so each result is appended to tools.read and then returned unchanged; a
 * run that throws records nothing.
 */
package com.altatix.dashboard.insight

import tools.jackson.databind.JsonNode

/** Runs [run] and records its result. */
internal class RecordingTool(
    private val run: suspend (JsonNode) -> String,
    private val tools: AuthorTools,
) : suspend (JsonNode) -> String {
    override suspend fun invoke(args: JsonNode): String {
        val result = run(args)
        tools.read += result
        return result
    }
}
