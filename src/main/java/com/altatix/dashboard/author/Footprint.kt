package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.client.response.dashboard.FootprintModule
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Ownership
import com.altatix.dashboard.Places

/**
 * Where one person works: the areas their commits touched, their commits there against
 * everyone's, and their role there — the only author (`sole`), the one with most commits
 * (`top`) or one of several (`shared`).
 *
 * A commit counts once per area it touches ([Places.module]), as in [Ownership].
 */
object Footprint {

    fun of(authored: Authored, map: CodeMap): AuthorFootprintResponse {
        val counted = authored.counted
        val me = authored.person.id
        val places = Places.of(map)

        // area -> author -> commits touching it; and this person's lines there
        val byArea = HashMap<String, HashMap<String, Int>>()
        val lines = HashMap<String, IntArray>()
        for (commit in counted.commits) {
            val author = counted.authors.key(commit)
            for ((area, files) in commit.files.groupBy { places.module(it.pathNow) }) {
                byArea.getOrPut(area) { HashMap() }.merge(author, 1, Int::plus)
                if (author == me) {
                    val own = lines.getOrPut(area) { IntArray(2) }
                    own[0] += files.sumOf { it.added }
                    own[1] += files.sumOf { it.removed }
                }
            }
        }

        val modules = lines.map { (area, own) ->
            val authors = byArea.getValue(area)
            val mine = authors.getValue(me)
            val areaCommits = authors.values.sum()
            val role = when {
                authors.size == 1 -> "sole"
                authors.all { (id, n) -> id == me || n <= mine } -> "top"
                else -> "shared"
            }
            FootprintModule(
                area,
                places.moduleLabel(area),
                area,
                mine,
                areaCommits,
                Ownership.percent(mine, areaCommits),
                role,
                own[0],
                own[1],
            )
        }.sortedWith(compareByDescending<FootprintModule> { it.commits }.thenBy { it.id })

        return AuthorFootprintResponse(
            counted.covers,
            authored.person,
            modules,
            modules.count { it.role == "sole" },
            modules.count { it.role == "top" },
        )
    }
}
