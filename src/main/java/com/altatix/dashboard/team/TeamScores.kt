/*
 * Builds the team scores response by wrapping each member and the counted logs as an Authored
 * view, which feeds both the score and rework lookups before merging them into one row.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.TeamScored
import com.altatix.client.response.dashboard.TeamScoresResponse
import com.altatix.client.response.dashboard.TeamValue
import com.altatix.dashboard.Counted
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.review.Rework
import com.altatix.dashboard.review.Scores

/**
 * Score each member of the team, alongside their written, reworked and AI-share facts.
 */
object TeamScores {
    /**
     * Rows come out in the same order as members; an empty list yields no rows but still carries
     * coverage.
     */
    fun of(counted: Counted, rework: Rework, scores: Scores, members: List<Person>): TeamScoresResponse {
        // Coverage is the same for every member; take it from the counted logs.
        val coverage = counted.covers
        val scored =
            members.map { member ->
                val authored = Authored(counted, member)
                val memberScores = scores.of(authored)
                // Uses the same Authored as the scores call, so the scores and the rework facts
                // describe the same member.
                val facts = rework.of(authored, 1)
                // Only id, title and score are kept from each member score.
                TeamScored(
                    authorId = member.id,
                    overall = memberScores.overall,
                    scores = memberScores.scores.map { TeamValue(it.id, it.title, it.score) },
                    written = facts.linesWritten,
                    reworkedShare = facts.share,
                    aiShare = facts.aiShare,
                    note = memberScores.note
                )
            }
        return TeamScoresResponse(coverage = coverage, scored = scored)
    }
}
