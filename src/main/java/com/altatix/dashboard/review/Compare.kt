/*
 * Builds a side-by-side comparison of two authors. Each author's Footprint is computed against the
 * code map. Modules both touched are paired into shared areas, and files both changed are counted.
 * Per-person figures come from side, which draws on Scores, Rework and WorkKinds.
 */
package com.altatix.dashboard.review

import com.altatix.client.response.dashboard.AuthorCompareResponse
import com.altatix.client.response.dashboard.CompareSide
import com.altatix.client.response.dashboard.SharedArea
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.author.Footprint
import com.altatix.dashboard.author.WorkKinds

/**
 * Two people side by side: each one's scores and habits, plus the areas and
 * files they both changed.
 */
object Compare {
    fun of(
        counted: Counted,
        map: CodeMap,
        rework: Rework,
        scores: Scores,
        left: Authored,
        right: Authored,
    ): AuthorCompareResponse {
        val leftPrint = Footprint.of(left, map)
        val rightPrint = Footprint.of(right, map)

        // Keying the right side's modules by id lets each left module find its match in one
        // lookup, and mapNotNull drops modules only one side touched.
        val rightAreas = rightPrint.modules.associateBy { it.id }
        // Shared areas sort by combined commits, then by id, so 5+3=8 ranks above 4+2=6.
        val areas = leftPrint.modules
            .mapNotNull { mine -> rightAreas[mine.id]?.let { theirs ->
                SharedArea(mine.id, mine.label, mine.path, mine.commits, theirs.commits, mine.areaCommits)
            } }
            .sortedWith(compareByDescending<SharedArea> { it.left + it.right }.thenBy { it.id })

        val leftFiles = left.commits.flatMapTo(HashSet()) { c -> c.files.map { it.pathNow } }
        val rightFiles = right.commits.flatMapTo(HashSet()) { c -> c.files.map { it.pathNow } }
        // Both sets hold current paths, so a file changed many times counts once. For example,
        // {a,b} and {b,c} give 1.
        val shared = rightFiles.count { it in leftFiles }

        return AuthorCompareResponse(
            covers = counted.covers,
            left = side(left, map, rework, scores, leftPrint.soleAreas, leftPrint.topAreas),
            right = side(right, map, rework, scores, rightPrint.soleAreas, rightPrint.topAreas),
            fileOverlap = shared,
            overlappingAreas = areas,
        )
    }

    /**
     * The sole and top counts come from the footprint the caller already built.
     */
    private fun side(author: Authored, map: CodeMap, rework: Rework, scores: Scores, sole: Int, top: Int): CompareSide {
        val scored = scores.of(author)
        val facts = rework.of(author)
        return CompareSide(
            person = author.person,
            overall = scored.overall,
            scores = scored.scores,
            commits = author.commits.size,
            reworked = facts.share,
            tested = WorkKinds.of(author, map).testShare,
            soleAreas = sole,
            topAreas = top,
            aiCommits = facts.aiShare,
        )
    }
}
