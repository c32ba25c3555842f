package com.altatix.dashboard

import com.altatix.client.response.dashboard.AreaSeries
import com.altatix.client.response.dashboard.CodebaseAreasResponse
import com.altatix.codemap.CodeMap

/**
 * The codebase by area: for every area of the map that changed, its commits, lines and authors,
 * with a commit series aligned with the bucket starts.
 *
 * Units are the map's own areas ([Places.module]). A commit counts once per area it touches, with
 * the lines of its files there.
 */
object Areas {

    fun of(counted: Counted, map: CodeMap): CodebaseAreasResponse {
        val places = Places.of(map)
        val buckets = Buckets(counted)
        val index = buckets.starts.withIndex().associate { (i, start) -> start to i }
        val areas = HashMap<String, Tally>()
        for (commit in counted.commits) {
            val author = counted.authors.key(commit)
            val at = index[buckets.start(counted.day(commit.time))]
            for ((area, files) in commit.files.groupBy { places.module(it.pathNow) }) {
                val tally = areas.getOrPut(area) { Tally(IntArray(buckets.starts.size)) }
                tally.commits += 1
                tally.added += files.sumOf { it.added }
                tally.removed += files.sumOf { it.removed }
                tally.authors += author
                at?.let { tally.series[it] += 1 }
            }
        }
        return CodebaseAreasResponse(
            counted.covers,
            buckets.bucket,
            buckets.starts.map { buckets.millis(it) },
            areas.map { (id, tally) ->
                AreaSeries(
                    id,
                    places.moduleLabel(id),
                    tally.commits,
                    tally.added,
                    tally.removed,
                    tally.authors.size,
                    tally.series.toList(),
                )
            }.sortedWith(compareByDescending<AreaSeries> { it.commits }.thenBy { it.id }),
        )
    }

    /** One area's commits, lines, authors and commits per bucket. */
    private class Tally(
        val series: IntArray,
        var commits: Int = 0,
        var added: Int = 0,
        var removed: Int = 0,
        val authors: HashSet<String> = HashSet(),
    )
}
