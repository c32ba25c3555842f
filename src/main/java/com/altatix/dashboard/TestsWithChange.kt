package com.altatix.dashboard

import com.altatix.client.response.dashboard.AreaTests
import com.altatix.client.response.dashboard.CodebaseTestsResponse
import com.altatix.codemap.CodeMap

/**
 * Turns the recorded commits into the codebase's test co-evolution: how often a
 * change to production code is paired with a change to the code that tests it.
 *
 * Every changed path is sorted into a category through the [CodeMap]. A commit
 * that changed production code counts, and counts as tested when it also
 * touched a test. The result gives that share for the whole codebase and per
 * area.
 */
object TestsWithChange {

    /** Builds the tests-with-change picture from the history already gathered, sorted by [map]. */
    fun of(counted: Counted, map: CodeMap): CodebaseTestsResponse {
        val places = Places.of(map)
        var commitsWithCode = 0
        var commitsWithTests = 0
        val areas = HashMap<String, Tally>()
        for (commit in counted.commits) {
            val parts = commit.files.groupBy { places.category(it.pathNow) }
            // Commits that touched only tests or other paths are left out of both counts.
            val code = parts["code"] ?: continue // no production change, nothing owed
            // One test anywhere in the commit marks it tested, and that credit goes to every area
            // it changed.
            val tests = parts.containsKey("test")
            commitsWithCode += 1
            if (tests) commitsWithTests += 1
            // A commit is about every area whose production code it changed.
            for (area in code.mapTo(HashSet()) { places.module(it.pathNow) }) {
                // A tally exists only after its first commit, so withCode is never zero.
                val tally = areas.getOrPut(area) { Tally() }
                tally.withCode += 1
                if (tests) tally.withTests += 1
            }
        }
        // Areas with the lowest share come first. Ties go to the area with more commits, then to
        // the id, which keeps the order stable.
        return CodebaseTestsResponse(
            counted.covers,
            commitsWithCode,
            commitsWithTests,
            Ownership.percent(commitsWithTests, commitsWithCode),
            areas.map { (id, tally) ->
                AreaTests(
                    id,
                    places.moduleLabel(id),
                    id,
                    tally.withCode,
                    tally.withTests,
                    Ownership.percent(tally.withTests, tally.withCode),
                )
            }
                .sortedWith(
                    compareBy<AreaTests> { it.share }
                        .thenByDescending { it.commits }
                        .thenBy { it.id },
                ),
        )
    }

    /** How many of an area's commits carried production change, and how many of those a test too. */
    private class Tally(var withCode: Int = 0, var withTests: Int = 0)
}
