/*
 * Builds one treemap area per module that holds code files with lines, sized by their total lines.
 * Churn is first summed per module from `counted.commits` through `Places`, then joined onto the
 * file groups, so churn in a module without such files yields no area.
 */
package com.altatix.dashboard.chart

import com.altatix.client.response.dashboard.CodebaseTreemapResponse
import com.altatix.client.response.dashboard.TreemapArea
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Places

/**
 * Treemap: boxes sized by lines over the modules, plus the churn inside each module
 * (commits/added/removed).
 */
internal object Treemap {
    fun of(counted: Counted, map: CodeMap): CodebaseTreemapResponse {
        val places = Places.of(map)
        val files = map.files.values.filter { it.category == "code" && it.lines > 0 }

        val moved = HashMap<String, Moved>()
        for (commit in counted.commits) {
            // Grouping by module means a commit adds 1 to a module's commits however many of its
            // files sit there, while added and removed lines sum over those files, code or not.
            commit.files.groupBy { places.module(it.pathNow) }.forEach { (module, touched) ->
                moved.getOrPut(module) { Moved() }.apply {
                    commits += 1
                    added += touched.sumOf { it.added }
                    removed += touched.sumOf { it.removed }
                }
            }
        }

        val modules = files.mapTo(HashSet()) { it.module }
        val areas = files.groupBy { it.module }.map { (module, mine) ->
            val m = moved[module]
            // The parent is the longest other module that is a prefix of this one up to a slash:
            // a/b for a/b/c when both a and a/b exist, and null when none matches.
            TreemapArea(
                id = module,
                label = places.moduleLabel(module),
                parent = modules.filter { it != module && (it.isEmpty() || module.startsWith("$it/")) }.maxByOrNull { it.length },
                lines = mine.sumOf { it.lines },
                files = mine.size,
                commits = m?.commits ?: 0,
                added = m?.added ?: 0,
                removed = m?.removed ?: 0
            )
        }.sortedWith(compareByDescending<TreemapArea> { it.lines }.thenBy { it.id })

        return CodebaseTreemapResponse(
            covers = counted.covers,
            areas = areas,
            totalLines = areas.sumOf { it.lines }
        )
    }

    private class Moved(
        var commits: Int = 0,
        var added: Int = 0,
        var removed: Int = 0
    )
}
