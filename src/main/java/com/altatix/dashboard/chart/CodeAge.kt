package com.altatix.dashboard.chart

import com.altatix.client.response.dashboard.AgeBucket
import com.altatix.client.response.dashboard.CodebaseAgeResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted

/** The codebase "weeding" chart, measured against the working tree: each current line is as old as the commit that last touched its file. */
object CodeAge {
    // Upper edges (days) — a file falls in the first bucket whose edge it is under.
    private val EDGES = listOf(30 to "Under a month", 90 to "1–3 months", 180 to "3–6 months", 365 to "6–12 months", 730 to "1–2 years")
    private const val OLDEST = "Over 2 years"
    private const val DAY = 86_400_000L

    fun of(counted: Counted, map: CodeMap): CodebaseAgeResponse {
        // Latest commit time per current path.
        val last = HashMap<String, Long>()
        // Keyed by pathNow so edits made under an earlier name still date the current file. The
        // max keeps the latest time whatever order the commits arrive in.
        for (commit in counted.commits) for (file in commit.files) last.merge(file.pathNow, commit.time) { a, b -> maxOf(a, b) }

        // Scope = the map's source files with at least one line; files the log never touched count as untouched.
        val code = map.files.values.filter { it.category == "code" && it.lines > 0 }
        // One slot per edge, plus one for the open-ended oldest bucket.
        val files = IntArray(EDGES.size + 1)
        val lines = IntArray(EDGES.size + 1)
        var untouchedFiles = 0
        var untouchedLines = 0
        for (file in code) {
            val at = last[file.path]
            if (at == null) {
                untouchedFiles++
                untouchedLines += file.lines
                continue
            }
            // Integer division floors to whole days, and a commit later than now clamps to 0.
            // Example: 45 days gives index 1, "1–3 months". 730 or more gives -1, which goes to
            // the extra last slot.
            val days = ((counted.now - at) / DAY).toInt().coerceAtLeast(0)
            val i = EDGES.indexOfFirst { days < it.first }
            files[if (i < 0) EDGES.size else i]++
            lines[if (i < 0) EDGES.size else i] += file.lines
        }
        val buckets = EDGES.mapIndexed { i, (until, label) ->
            AgeBucket(label, if (i == 0) 0 else EDGES[i - 1].first, until, files[i], lines[i])
        } + AgeBucket(OLDEST, EDGES.last().first, null, files[EDGES.size], lines[EDGES.size])
        return CodebaseAgeResponse(
            covers = counted.covers,
            buckets = buckets,
            trackedFiles = code.size,
            trackedLines = code.sumOf { it.lines },
            untouchedFiles = untouchedFiles,
            untouchedLines = untouchedLines,
        )
    }
}
