package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorSpot
import com.altatix.client.response.dashboard.HotSpot
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.DashboardManager
import com.altatix.dashboard.HotSpots
import com.altatix.dashboard.Ownership
import com.altatix.dashboard.Places

/**
 * The code files one person has changed, ranked by how much weight their changes carry:
 * how often they changed a file, how many files lean on it, and how big it is. Also
 * counts the files only they changed, the files outside their own that depend on theirs,
 * and how many of the repo's hot spots they touched.
 */
object Impact {
    const val MAX_LIMIT = 100

    fun of(
        authored: Authored,
        map: CodeMap,
        limit: Int = 15,
        /** Hot spots already worked out by [HotSpots.of]; computed here when absent. */
        hottest: List<HotSpot>? = null,
    ): AuthorImpactResponse {
        val counted = authored.counted
        val me = authored.person.id
        val places = Places.of(map)

        val churn = HashMap<String, Churn>()
        for (commit in counted.commits) {
            val mine = counted.authors.key(commit) == me
            // A commit counts once per file even if it lists the path several times; its added and
            // removed lines are summed.
            for ((path, changes) in commit.files.groupBy { it.pathNow }) {
                val file = map.files[path] ?: continue
                // Only code files with lines count; a zero-line file would always score zero.
                if (file.category != "code" || file.lines <= 0) continue
                val entry = churn.getOrPut(path) { Churn() }
                entry.all++
                if (mine) {
                    entry.mine++
                    entry.added += changes.sumOf { it.added }
                    entry.removed += changes.sumOf { it.removed }
                    // Keeps the latest of this person's commit times, whatever order the commits
                    // come in.
                    if (commit.time > entry.last) entry.last = commit.time
                } else {
                    entry.others = true
                }
            }
        }

        // A file counts as theirs once they changed it at least once; files only others changed
        // drop out.
        val own = churn.filterValues { it.mine > 0 }

        val spots = own.map { (path, entry) ->
            val file = map.files.getValue(path)
            // Score = their changes × (1 + fanIn) × lines, in Long against Int overflow; 3
            // changes, fanIn 4, 200 lines give 3000. The 1 keeps files with no dependents from
            // scoring zero.
            AuthorSpot(
                path = path,
                score = entry.mine.toLong() * (1 + file.fanIn) * file.lines,
                changes = entry.mine,
                allChanges = entry.all,
                ownership = Ownership.percent(entry.mine, entry.all),
                fanIn = file.fanIn,
                lines = file.lines,
                added = entry.added,
                removed = entry.removed,
                authoredAlone = !entry.others,
                lastChanged = entry.last,
                module = file.module,
                layer = places.layer(path),
            )
        }.sortedWith(
            compareByDescending<AuthorSpot> { it.score }
                .thenByDescending { it.changes }
                .thenBy { it.path }
        )

        // Limit is clamped to 1..MAX_LIMIT; hidden reports the ranked files left out.
        val shown = spots.take(limit.coerceIn(1, MAX_LIMIT))

        // Reach: the distinct files outside this person's own that depend on one of
        // their files, each counted once however many of their files it leans on.
        val reach = own.keys
            .flatMapTo(HashSet()) { (map.incoming[it] ?: emptyList()).map { edge -> edge.from } }
            .count { it !in own }

        val hot = hottest ?: HotSpots.of(counted, map, DashboardManager.HOT_SPOTS).spots

        return AuthorImpactResponse(
            covers = counted.covers,
            person = authored.person,
            spots = shown,
            hidden = spots.size - shown.size,
            touched = own.size,
            reach = reach,
            alone = own.values.count { !it.others },
            hotTouched = hot.count { it.path in own },
            hotTotal = hot.size,
        )
    }

    private class Churn(
        var mine: Int = 0,
        var all: Int = 0,
        var added: Int = 0,
        var removed: Int = 0,
        var last: Long = 0L,
        var others: Boolean = false,
    )
}
