package com.altatix.dashboard

import com.altatix.client.response.dashboard.AreaOwnership
import com.altatix.client.response.dashboard.AuthorShare
import com.altatix.client.response.dashboard.CodebaseOwnershipResponse
import com.altatix.codemap.CodeMap
import com.altatix.git.GitCommit
import kotlin.math.roundToInt

/**
 * Who owns what — for every code area that changed, the commits touching it broken down
 * by author, so the areas only one author touches come out by construction.
 *
 * Units are the map's own areas ([Places.module]). An area counts once per commit touching it;
 * ownership is the share of those events.
 */
public object Ownership {
    /** Named owners listed before the count of remaining owners. */
    public const val OWNERS: Int = 3

    /** Builds the ownership view from already counted commits and the code map. */
    public fun of(counted: Counted, map: CodeMap): CodebaseOwnershipResponse {
        val places = Places.of(map)
        // areaModule -> authorIdentity -> commits touching that area (deduped per commit)
        val byArea = HashMap<String, HashMap<String, Int>>()
        for (commit: GitCommit in counted.commits) {
            val author = counted.authors.key(commit)
            // Collecting into a set counts an area once per commit, even when several of the
            // commit's files map to the same area.
            val areas = commit.files.mapTo(HashSet()) { places.module(it.pathNow) }
            for (area in areas) {
                byArea.getOrPut(area) { HashMap() }.merge(author, 1, Int::plus)
            }
        }

        // After sorting, areas with the fewest authors come first, so single-author areas lead the
        // list.
        val areas = byArea.map { (areaModule, authors) ->
            val total = authors.values.sum()
            // Most commits first, ties broken by display name, so the first share is the top
            // owner. An area only exists after one merge, so first() always has an entry.
            val shares = authors.entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { counted.authors.name(it.key) })
                .map { (id, commits) -> AuthorShare(counted.authors.name(id), commits, percent(commits, total), id) }
            AreaOwnership(
                areaModule,
                places.moduleLabel(areaModule),
                areaModule,
                total,
                authors.size,
                shares.first().name,
                shares.first().share,
                shares.take(OWNERS),
                (shares.size - OWNERS).coerceAtLeast(0),
                shares.first().id,
            )
        }.sortedWith(compareBy<AreaOwnership> { it.authors }.thenByDescending { it.commits }.thenBy { it.id })

        return CodebaseOwnershipResponse(
            counted.covers,
            areas,
            counted.authors.count,
            areas.count { it.authors == 1 },
        )
    }

    /**
     * Rounded per author, so shares need not sum to 100: three authors with one commit each give
     * 33 each, 99 in total.
     */
    public fun percent(value: Int, total: Int): Int = if (total <= 0) 0 else (100.0 * value / total).roundToInt()
}
