package com.altatix.dashboard.chart

import com.altatix.client.response.dashboard.CodebaseCouplingResponse
import com.altatix.client.response.dashboard.CoupledPair
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Ownership
import kotlin.math.min

/**
 * Code files that change together with NO link between them in the code map. For each such pair: how
 * often they changed together, how often each changed, and the share of the less-changed file's commits
 * they shared (as a percent). Only pairs seen together at least [MIN_TOGETHER] times with a strength of
 * at least [MIN_STRENGTH] are kept.
 *
 * Commits that touch more than [LARGEST] code files carry no signal and would pair every file with every
 * file, so they are skipped entirely: neither their changes nor their pairs are counted.
 */
object Coupling {
    const val MIN_TOGETHER = 3
    const val MIN_STRENGTH = 50
    const val LARGEST = 30
    const val LIMIT = 12

    fun of(
        counted: Counted,
        map: CodeMap,
        limit: Int = LIMIT,
        page: Int = 0
    ): CodebaseCouplingResponse {
        val total = HashMap<String, Int>()
        val together = HashMap<Pair<String, String>, Int>()
        var swept = 0
        var skipped = 0
        for (commit in counted.commits) {
            // The sorted set drops repeated paths within a commit and orders them, so each pair
            // key has the smaller path first, matching the link keys below.
            val files = commit.files
                .mapTo(sortedSetOf()) { it.pathNow }
                .filter { map.files[it]?.category == "code" }
            // Only code files count toward LARGEST, so a commit with 31 code files is skipped
            // however few other files it has.
            if (files.size > LARGEST) {
                skipped++
                continue
            }
            swept++
            files.forEach { total.merge(it, 1, Int::plus) }
            for (i in files.indices)
                for (j in i + 1 until files.size) {
                    val key = files[i] to files[j]
                    together.merge(key, 1, Int::plus)
                }
        }
        // File links as undirected pairs, ordered the same way as the sorted pairs above
        val linked = HashSet<Pair<String, String>>()
        map.fileLinks.forEach {
            linked += if (it.from < it.to) it.from to it.to else it.to to it.from
        }

        val pairs = together.asSequence()
            .filter { it.value >= MIN_TOGETHER && it.key !in linked }
            .map { (pair, n) ->
                val a = total.getValue(pair.first)
                // getValue cannot fail, because the commit that counted the pair also counted both
                // files in total.
                val b = total.getValue(pair.second)
                CoupledPair(
                    a = pair.first, b = pair.second,
                    together = n, changesA = a, changesB = b,
                    strength = Ownership.percent(n, min(a, b))
                )
            }
            .filter { it.strength >= MIN_STRENGTH }
            .sortedWith(
                compareByDescending<CoupledPair> { it.together * it.strength }
                    .thenByDescending { it.together }
                    .thenBy { it.a }
                    .thenBy { it.b }
            )
            .toList()

        // A limit of zero or less becomes 1, so the page division below never divides by zero.
        val size = limit.coerceAtLeast(1)
        // This is the last page index. With no pairs, (-1) / size truncates to 0. With 25 pairs
        // and size 12 it is 2.
        val pages = ((pairs.size - 1) / size).coerceAtLeast(0)
        // A page past the end shows the last page, not an empty one.
        val at = page.coerceIn(0, pages)
        val shown = pairs.drop(at * size).take(size)
        return CodebaseCouplingResponse(
            coverage = counted.covers, pairs = shown,
            remaining = (pairs.size - (at * size + shown.size)).coerceAtLeast(0),
            counted = swept, skipped = skipped, largest = LARGEST,
            order = at, perOrder = size, total = pairs.size
        )
    }
}
