package com.altatix.dashboard.insight

import com.altatix.ai.session.SessionTool

import tools.jackson.databind.JsonNode

/** Runs [tool], records its result, and marks the files named in its output. */
internal class MarkingTool(
    private val tool: SessionTool,
    private val tools: AuthorTools,
) : suspend (JsonNode) -> String {
    /**
     * Records and marks only when tool.run returns. If it throws, nothing is recorded and the
     * exception passes through.
     */
    override suspend fun invoke(args: JsonNode): String {
        val result = tool.run(args)
        // Every result is recorded, whatever the tool, before any path is marked.
        tools.read += result
        // A read_file result is recorded but names no files to mark.
        if (tool.name != "read_file") {
            // every line after the first names a file, either as a grep match or as a listing entry
            result.lineSequence().drop(1).forEach { line ->
                val path = if (tool.name == "grep") AuthorTools.GREP_LINE.find(line)?.groupValues?.get(1)
                else line.substringBefore(" (").trim().takeIf { it.isNotEmpty() && ' ' !in it }
                // A grep line that GREP_LINE does not match gives no path. So does a listing line
                // with a space before " (", or a blank one. Nothing is marked for those lines.
                if (path != null) tools.file(path)
            }
        }
        // The caller gets the output unchanged; marking never alters it.
        return result
    }
}
