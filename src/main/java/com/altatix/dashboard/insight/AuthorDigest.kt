/*
 * Turns one person's repository activity into a text block of id-tagged rows, and builds an
 * evidence map keyed by the same ids. The factory `of` reads six dashboard responses and a
 * headcount. It writes a header, then a Totals section. Then come optional sections for areas,
 * kinds of work, files and collaborators. Each row's id is printed first on its line and also used
 * as its key in `facts`. A section whose list is empty is left out, including its heading. Capped
 * sections end with a count of rows not shown. The finished text is then hashed and scanned for
 * numbers once, when the object is built.
 */
package com.altatix.dashboard.insight

import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorRhythmResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.InsightEvidence
import com.altatix.codemap.insight.Keys

/**
 * The data a person's read is written from: this person's own measurements, with the
 * everyone-totals they are compared against.
 *
 * [text] is the evidence as rows of text. [facts] carries the same rows as objects, keyed by
 * the same ids. The two cannot disagree, because they are built together below.
 */
class AuthorDigest private constructor(
    val name: String,
    val text: String,
    val facts: Map<String, InsightEvidence>,
) {

    /** The SHA of [text]. */
    val hash: String = Keys.sha(text)

    /** Every number in [text], with thousands separators dropped. */
    val numbers: Set<String> = numbersIn(text)

    companion object {

        /** Most areas the block names. */
        const val AREAS = 8

        /** Most files the block names. */
        const val FILES = 8

        /** Most collaborators the block names. */
        const val PEOPLE = 5

        // Looked up by `rhythm.busiestDay`, so index 0 is Monday and 6 is Sunday; any index
        // outside 0..6 throws IndexOutOfBoundsException.
        private val DAYS = listOf(
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday",
            "Sunday",
        )

        // Matches a run of digits joined by single dots or commas, so "1,234.5" is one match and
        // numbersIn yields "1234.5", while "14:00" gives two matches, "14" and "00".
        private val NUMBER = Regex("\\d+(?:[.,]\\d+)*")

        /** The numbers found in [text], with any commas removed. */
        fun numbersIn(text: String): Set<String> =
            NUMBER.findAll(text).mapTo(HashSet()) { it.value.replace(",", "") }

        /**
         * Assemble the person's measurements: who they are and their totals, then their areas,
         * the kinds of work they do, the files that matter, and who shares those files with them.
         */
        fun of(
            summary: AuthorSummaryResponse,
            rhythm: AuthorRhythmResponse,
            footprint: AuthorFootprintResponse,
            work: AuthorWorkResponse,
            impact: AuthorImpactResponse,
            collaborators: AuthorCollaboratorsResponse,
            people: Int,
        ): AuthorDigest {
            val person = summary.person
            val covers = summary.covers
            // A linked map keeps the rows in the order they are written, so iterating `facts`
            // follows the text from top to bottom.
            val facts = linkedMapOf<String, InsightEvidence>()
            val text = buildString {
                // With no login the suffix is empty and the line reads just "Author: <name>".
                val handle = person.login?.let { " (GitHub: $it)" }.orEmpty()
                appendLine("Author: ${person.name}$handle")
                // A null `since` is read as an unbounded range; otherwise `covers.range` is
                // printed as a day count.
                val range = if (covers.since == null) "all time" else "the last ${covers.range} days"
                val head = covers.branch?.let { "branch $it" } ?: "a detached HEAD"
                appendLine(
                    "Range: $range, on $head. " +
                        "Everyone: ${summary.contributions} commits by $people people.",
                )

                appendLine()
                appendLine("Totals")
                // One counter is shared by every `figure` call, so metric ids stay consecutive
                // whatever is skipped: with zero code commits, Rhythm becomes M5 instead of M6.
                var num = 0
                fun figure(label: String, stat: String) {
                    val id = "M${++num}"
                    facts[id] = InsightEvidence(kind = "metric", label = label, stat = stat)
                    appendLine("$id | $label | $stat")
                }
                figure(
                    "Commits",
                    "${person.commits} of ${summary.contributions} by everyone (${person.share}%)",
                )
                figure(
                    "Lines",
                    "${person.added} added, ${person.removed} removed " +
                        "(everyone: ${summary.added} added, ${summary.removed} removed)",
                )
                figure("Files", "${person.files} changed, ${summary.filesCreated} created")
                figure(
                    "Active days",
                    "${person.days}, longest run ${summary.streak} in a row",
                )
                // Skipped when there are no code commits, so no test share is printed over a count
                // of zero.
                if (work.codeCommits > 0) {
                    figure(
                        "Tests with code",
                        "${work.testShare}% of their ${work.codeCommits} code commits " +
                            "also change a test (everyone: ${work.teamTestShare}%)",
                    )
                }
                val busyDay = rhythm.busiestDay
                val busyHour = rhythm.busiestHour
                // Both the day and the hour must be known; if either is null the Rhythm row is
                // left out.
                if (busyDay != null && busyHour != null) {
                    figure(
                        "Rhythm",
                        "most commits on ${DAYS[busyDay]} around $busyHour:00, " +
                            "${rhythm.weekend}% on weekends",
                    )
                }
                // Knowledge and Reach are written together, and only when the person changed at
                // least one code file.
                if (impact.touched > 0) {
                    figure(
                        "Knowledge",
                        "${impact.alone} of the ${impact.touched} code files they changed " +
                            "were changed by nobody else",
                    )
                    figure(
                        "Reach",
                        "${impact.reach} other files depend on the code they changed",
                    )
                }
                // Skipped when the codebase has no hot files at all.
                if (impact.hotTotal > 0) {
                    figure(
                        "Hot spots",
                        "they changed ${impact.hotTouched} of the codebase's " +
                            "${impact.hotTotal} hottest files",
                    )
                }

                if (footprint.modules.isNotEmpty()) {
                    appendLine()
                    appendLine(
                        "Areas (id | module | their commits of everyone's there | " +
                            "their role | their lines)",
                    )
                    // Only the first AREAS modules, in the order the response gives them, get rows
                    // A1 to A8; the rest are only counted below.
                    footprint.modules.take(AREAS).forEachIndexed { i, area ->
                        val id = "A${i + 1}"
                        // Any role other than "sole" or "top" is shown as "one of several".
                        val role = when (area.role) {
                            "sole" -> "only author"
                            "top" -> "top author"
                            else -> "one of several"
                        }
                        // An empty path is stored as a null detail, the same as a missing one.
                        val path = area.path?.takeIf { it.isNotEmpty() }
                        facts[id] = InsightEvidence(
                            kind = "area",
                            label = area.label,
                            detail = path,
                            stat = "${area.commits} of ${area.areaCommits} commits",
                        )
                        appendLine(
                            "$id | ${area.label} | ${area.commits} of ${area.areaCommits} " +
                                "commits (${area.share}%) | $role | " +
                                "${area.added} added, ${area.removed} removed",
                        )
                    }
                    // With 11 modules this writes "3 more areas are not listed."; with 8 or fewer
                    // it writes nothing.
                    appendTruncated(footprint.modules.size - AREAS, "area")
                }

                if (work.kinds.isNotEmpty()) {
                    appendLine()
                    appendLine("Kinds of work (id | kind | share of the lines they changed | files)")
                    // Kinds are not capped, so every kind gets its own K row.
                    work.kinds.forEachIndexed { i, kind ->
                        val id = "K${i + 1}"
                        facts[id] = InsightEvidence(
                            kind = "metric",
                            label = kind.label,
                            stat = "${kind.share}% of their lines",
                        )
                        appendLine("$id | ${kind.label} | ${kind.share}% | ${kind.files} files")
                    }
                    // The created, changed and deleted counts are written once, after the last
                    // kind, and have no id.
                    appendLine(
                        "Files: ${work.newFiles} created, " +
                            "${work.changedFiles} changed, ${work.deletedFiles} deleted.",
                    )
                }

                if (impact.spots.isNotEmpty()) {
                    appendLine()
                    appendLine(
                        "Files that matter (id | file | their changes of everyone's | " +
                            "files that depend on it | lines | who else changed it)",
                    )
                    // Rows are F1 to F8 at most; a spot's short label is the text after its last
                    // '/', or the whole path if there is none.
                    impact.spots.take(FILES).forEachIndexed { i, spot ->
                        val id = "F${i + 1}"
                        facts[id] = InsightEvidence(
                            kind = "file",
                            label = spot.path.substringAfterLast('/'),
                            detail = spot.path,
                            stat = "${spot.changes} of ${spot.allChanges} changes",
                        )
                        appendLine(
                            "$id | ${spot.path} | ${spot.changes} of ${spot.allChanges} " +
                                "changes | ${spot.fanIn} dependents | " +
                                "${spot.lines} lines | " +
                                "${if (spot.authoredAlone) "nobody else" else "others too"}",
                        )
                    }
                    // The count adds the spots the response held back to the ones it sent: 10
                    // spots and 3 hidden give 10 + 3 - 8 = 5 not listed.
                    appendTruncated(impact.spots.size + impact.hidden - FILES, "file")
                }

                if (collaborators.people.isNotEmpty()) {
                    appendLine()
                    appendLine(
                        "People who changed the same files (id | person | " +
                            "files both changed | where most of them are)",
                    )
                    // Like the file rows, only the first PEOPLE entries get P ids; the person's
                    // `id` is kept as the evidence detail.
                    collaborators.people.take(PEOPLE).forEachIndexed { i, other ->
                        val id = "P${i + 1}"
                        facts[id] = InsightEvidence(
                            kind = "person",
                            label = other.name,
                            detail = other.id,
                            stat = "${other.sharedFiles} shared files",
                        )
                        appendLine(
                            "$id | ${other.name} | ${other.sharedFiles} shared files | " +
                                other.area,
                        )
                    }
                    // The plural is passed explicitly because the default would give "persons".
                    appendTruncated(
                        collaborators.people.size + collaborators.more - PEOPLE,
                        "person",
                        "people",
                    )
                    // Written even when no collaborator row is cut, as the section's last line.
                    appendLine(
                        "${collaborators.aloneFiles} of the ${collaborators.files} files they " +
                            "changed were changed by nobody else.",
                    )
                }
            }

            // `trimEnd` drops the final line break, so the hash and the number set are computed
            // over text that ends in its last row.
            return AuthorDigest(person.name, text.trimEnd(), facts)
        }

        /** Say, without naming them all, that there was more than this block holds. */
        private fun StringBuilder.appendTruncated(
            remaining: Int,
            singular: String,
            plural: String = "${singular}s",
        ) {
            // Zero or negative counts write nothing; exactly one uses the singular noun with "is",
            // any larger count uses the plural with "are".
            if (remaining <= 0) return
            appendLine(
                "$remaining more ${if (remaining == 1) singular else plural} " +
                    "${if (remaining == 1) "is" else "are"} not listed.",
            )
        }
    }
}
