/*
 * Builds the per-person session tools, each a name, a description, its argument names and a
 * handler that resolves the person through who(args) and returns text. Handlers share the
 * receiver's state: counted commits and authors, the nullable rework facts, the lineage map from a
 * commit to the origins of the lines it changed, and path categories from places. Tools that
 * cannot work without rework refuse with a SessionRefusal, while the rest count a missing rework
 * as zero. The three listing tools go through paged with an empty-result message, and hours
 * records each of its rows in cited.
 */
package com.altatix.dashboard.insight

import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionTool
import com.altatix.client.response.dashboard.ReviewEvidence
import com.altatix.dashboard.Buckets
import com.altatix.dashboard.review.Marks
import com.altatix.dashboard.review.Rework
import com.altatix.git.GitCommit
import java.time.Instant
import java.time.ZoneOffset

/**
 * The tools on one person: the commits of theirs that were reworked, their fixes, their assisted
 * work, their habits, their trend over the range, their hours and the work they did on other
 * people's code. Each one takes the person as "author", defaulting to the one asked about.
 */
fun AuthorTools.skilled(): List<SessionTool> {
    val tools = mutableListOf<SessionTool>()

    tools += tool(
        "reworked_commits",
        "A person's commits whose lines were removed again in the range, most removed first: " +
            "how many of the lines each added, by others, by fixes, and days until the first. Default: ${about.name}.",
        "author", "page",
    ) { args ->
        val who = who(args)
        // A null rework means the range was not traced, so the call is refused rather than
        // answered with an empty list.
        val facts = rework ?: throw SessionRefusal("This range was not traced.")
        val rows = facts.reworked(who)
        paged(
            "reworked commits", rows, args,
            "None of ${who.person.name}'s commits had lines removed again in this range.",
        ) { row ->
            val known = counted.commits.first { it.sha == row.sha }
            // A null firstAfterDays prints as 0 days, and the assisted column appears only when an
            // assistant is recorded.
            commit(known) + " | ${counted.day(row.at)} | ${row.subject} | " +
                "${row.reworked} of ${row.written} lines rewritten (${row.share}%) | " +
                "${row.byOthers} by others | ${row.fixed} by fixes | " +
                "first after ${row.firstAfterDays ?: 0} days" +
                (row.assistant?.let { " | assisted: $it" } ?: "")
        }
    }

    tools += tool(
        "fix_commits",
        "A person's commits that call themselves fixes, newest first, with whose lines each one " +
            "changed: their own or other people's. Default: ${about.name}.",
        "author", "page",
    ) { args ->
        val who = who(args)
        // Marks.fix alone decides what counts as a fix, and the rows keep the order of
        // who.commits.
        val rows = who.commits.filter(Marks::fix)
        // The whose text takes the commit's lineage rows, drops rows whose origin commit is not
        // counted, sums lines per origin author and lists the largest first. For example, origins
        // by Ann of 3 and 2 lines and one of their own of 4 lines give "5 of Ann's, 4 of their own
        // lines".
        paged("fix commits", rows, args, "No commit of ${who.person.name} calls itself a fix.") { c ->
            val whose = lineage[c.sha].orEmpty()
                .mapNotNull { row ->
                    counted.commits.firstOrNull { it.sha == row.origin }?.let { counted.authors.key(it) to row.lines }
                }
                .groupBy({ it.first }, { it.second })
                .mapValues { it.value.sum() }
                .entries
                .sortedByDescending { it.value }
                .joinToString(", ") { (author, lines) ->
                    if (author == who.person.id) "$lines of their own lines"
                    else {
                        // person is called for each other author before the name is printed, and
                        // its result is discarded.
                        person(author)
                        "$lines of ${counted.authors.name(author)}'s"
                    }
                }
                .ifEmpty { "changed no line written in this range" }
            commit(c) + " | ${counted.day(c.time)} | ${c.subject} | " +
                "${c.added} added, ${c.removed} removed | $whose"
        }
    }

    tools += tool(
        "ai_commits",
        "A person's commits that say an assistant helped write them, newest first: which assistant, " +
            "size, whether a test came with the code, and lines rewritten later. Default: ${about.name}.",
        "author", "page",
    ) { args ->
        val who = who(args)
        val facts = rework ?: throw SessionRefusal("This range was not traced.")
        // Membership in facts.assistants marks a commit as assisted, and the same map gives the
        // assistant's name printed below.
        val rows = who.commits.filter { it.sha in facts.assistants }
        paged(
            "commits marked as AI-assisted", rows, args,
            "No commit of ${who.person.name} says an assistant helped write it. " +
                "That does not say none did.",
        ) { c ->
            val categories = c.files.mapTo(HashSet()) { places.category(it.pathNow) }
            // A commit touching no code file is "no code" even if it touches tests, and "with a
            // test" needs both a code file and a test file.
            val test = when {
                "code" !in categories -> "no code"
                "test" in categories -> "with a test"
                else -> "no test"
            }
            // Commits with no outcome entry show 0 lines rewritten.
            commit(c) + " | ${counted.day(c.time)} | ${facts.assistants[c.sha]} | ${c.subject} | " +
                "${c.added} added, ${c.removed} removed | $test | " +
                "${facts.outcomes[c.sha]?.reworked ?: 0} lines rewritten later"
        }
    }

    tools += tool(
        "habits",
        "How a person commits: the size of their commits, their messages, fixes and reverts, " +
            "with the largest and the vaguest cited. Default: ${about.name}.",
        "author",
    ) { args ->
        val who = who(args)
        // Returning early also keeps the median lookup and the counts below from running on an
        // empty list.
        if (who.commits.isEmpty()) return@tool "${who.person.name} has no commits in this range."
        val sizes = who.commits.map { it.added + it.removed }.sorted()
        // Large commits are those whose added plus removed lines exceed Rework.SMALL, sorted
        // largest first, and only the first three are cited.
        val large = who.commits.filter { it.added + it.removed > Rework.SMALL }
            .sortedByDescending { it.added + it.removed }
        // A subject is vague when Marks.telling rejects it, and the message count prints the
        // remainder.
        val vague = who.commits.filter { !Marks.telling(it.subject) }
        buildString {
            appendLine("Habits of ${who.person.name} over ${who.commits.size} commits.")
            // The median takes the upper middle for an even count, so sizes [2, 5, 9, 40] give
            // index 2, which is 9.
            append("Size: the median commit changes ${sizes[sizes.size / 2]} lines; ")
            append("${large.size} of ${who.commits.size} change more than 400.\n")
            large.take(3).forEach { c ->
                appendLine("  large: ${commit(c)} | ${c.subject} | ${c.added} added, ${c.removed} removed | ${c.files.size} files")
            }
            append("Messages: ${who.commits.size - vague.size} of ${who.commits.size} subjects say what ")
            append("changed; ${who.commits.count { it.bodyLines > 0 }} have a body.\n")
            vague.take(3).forEach { c -> appendLine("  vague: ${commit(c)} | ${c.subject}") }
            append("Fixes: ${who.commits.count(Marks::fix)} commits call themselves fixes; ")
            // The reverted count is 0 when the range is untraced or the person has no tally.
            append("${rework?.tally(who.person.id)?.reverted ?: 0} were reverted.")
        }.trimEnd()
    }

    tools += tool(
        "trend",
        "A person's work period by period over the range (a day, a week or a month each): " +
            "commits, lines, code commits that brought a test, and that period's lines rewritten later. " +
            "Default: ${about.name}.",
        "author",
    ) { args ->
        val who = who(args)
        // Buckets picks the period length and the period starts from counted, and start maps a
        // commit's day onto the start of its period.
        val buckets = Buckets(counted)
        val byPeriod = who.commits.groupBy { buckets.start(counted.day(it.time)) }
        buildString {
            append("${who.person.name}, per ${buckets.bucket}, oldest first (${buckets.starts.size} ")
            appendLine("periods). Newer periods have had less time to be rewritten.")
            // Every start is walked, so a period with no commits still prints a line of zeros.
            for (start in buckets.starts) {
                val commits = byPeriod[start].orEmpty()
                // A code commit touches at least one code file, and tested counts those that also
                // touch a test file.
                val code = commits.filter { c -> c.files.any { places.category(it.pathNow) == "code" } }
                val tested = code.count { c ->
                    c.files.any { places.category(it.pathNow) == "test" }
                }
                val added = commits.sumOf { it.added }
                val removed = commits.sumOf { it.removed }
                val reworked = commits.sumOf { rework?.outcomes?.get(it.sha)?.reworked ?: 0 }
                appendLine("$start | ${commits.size} commits | $added added, $removed removed | " +
                    "$tested of ${code.size} code commits with a test | $reworked lines rewritten later")
            }
        }.trimEnd()
    }

    tools += tool(
        "hours",
        "When a person commits, by their own clock: commits per part of the day and on weekends, " +
            "and for each part the work's size, tests with code, and how much of it was rewritten or " +
            "fixed later. Default: ${about.name}.",
        "author",
    ) { args ->
        val who = who(args)
        if (who.commits.isEmpty()) return@tool "${who.person.name} has no commits in this range."
        // The linked map keeps the print order starting with Night, and its labels must match the
        // when branches exactly, because getValue throws on a missing key.
        val parts = linkedMapOf(
            "Night (22:00 to 06:00)" to mutableListOf<GitCommit>(),
            "Morning (06:00 to 12:00)" to mutableListOf(),
            "Afternoon (12:00 to 18:00)" to mutableListOf(),
            "Evening (18:00 to 22:00)" to mutableListOf(),
        )
        val weekend = mutableListOf<GitCommit>()
        for (c in who.commits) {
            // An offset that is out of range falls back to UTC.
            val time = Instant.ofEpochMilli(c.authored)
                .atOffset(runCatching { ZoneOffset.ofTotalSeconds(c.offsetMinutes * 60) }.getOrDefault(ZoneOffset.UTC))
            // The hour is read after shifting to the author's offset. With offsetMinutes 120, a
            // commit at 23:30 UTC falls at 01:30, which reaches the else branch and counts as
            // Night, as do hours 22 to 23 and 0 to 5.
            val part = when (time.hour) {
                in 6..11 -> "Morning (06:00 to 12:00)"
                in 12..17 -> "Afternoon (12:00 to 18:00)"
                in 18..21 -> "Evening (18:00 to 22:00)"
                else -> "Night (22:00 to 06:00)"
            }
            parts.getValue(part) += c
            // DayOfWeek values 6 and 7 are Saturday and Sunday, and weekend commits stay counted
            // in their part of the day as well.
            if (time.dayOfWeek.value >= 6) weekend += c
        }
        // n is shared across the calls to line, so the ids run H1 to H4 for the four parts and H5
        // for weekends, in call order.
        var n = 0
        fun line(label: String, commits: List<GitCommit>): String {
            val id = "H${++n}"
            if (commits.isEmpty()) {
                // Empty groups are still cited so that every printed id has evidence.
                cited[id] = ReviewEvidence("metric", label, value = "no commits")
                return "$id | $label | no commits"
            }
            val sizes = commits.map { it.added + it.removed }.sorted()
            val code = commits.filter { c -> c.files.any { places.category(it.pathNow) == "code" } }
            val tested = code.count { c ->
                c.files.any { places.category(it.pathNow) == "test" }
            }
            val added = commits.sumOf { it.added }
            // The rewritten total is capped at the lines added, so the "x of y" figure never
            // exceeds y.
            val reworked = commits.sumOf { rework?.outcomes?.get(it.sha)?.reworked ?: 0 }.coerceAtMost(added)
            val fixed = commits.sumOf { rework?.outcomes?.get(it.sha)?.fixed ?: 0 }
            val value = "${commits.size} commits; the median changes ${sizes[sizes.size / 2]} lines; " +
                "$tested of ${code.size} code commits with a test; $reworked of $added lines " +
                "rewritten later, $fixed by fixes"
            cited[id] = ReviewEvidence("metric", label, value = value)
            // commits is non-empty at this point, so maxBy always finds an element.
            val largest = commits.maxBy { it.added + it.removed }
            return "$id | $label | $value | largest: ${commit(largest)} ${largest.subject}"
        }
        buildString {
            append("${who.person.name}'s ${who.commits.size} commits by the clock they were ")
            // The offset count is the number of distinct offsetMinutes values among the person's
            // commits.
            append("committed under (${who.commits.mapTo(HashSet()) { it.offsetMinutes }.size} UTC offsets). ")
            appendLine("A commit's time is when it was committed, not when the work was done.")
            for ((label, commits) in parts) appendLine(line(label, commits))
            append(line("Weekends", weekend))
        }.trimEnd()
    }

    tools += tool(
        "helps_others",
        "Whose lines a person rewrote or fixed in the range, by person: work done on other people's " +
            "code. Default: ${about.name}.",
        "author",
    ) { args ->
        val who = who(args)
        // Maps each other author's key to a pair of lines rewritten and, of those, lines rewritten
        // in fix commits.
        val other = linkedMapOf<String, Pair<Int, Int>>()
        for (c in who.commits) {
            val fix = Marks.fix(c)
            for (row in lineage[c.sha].orEmpty()) {
                // Origins outside the counted commits, authors with no key and the person's own
                // lines are skipped.
                val origin = counted.commits.firstOrNull { it.sha == row.origin } ?: continue
                val author = counted.authors.key(origin)
                if (author == null || author == who.person.id) continue
                val before = other[author] ?: (0 to 0)
                // For example, a fix that changes 3 of Bo's lines turns (0, 0) into (3, 3), and a
                // later non-fix touching 2 of Bo's lines makes it (5, 3).
                other[author] = before.first + row.lines to before.second + if (fix) row.lines else 0
            }
        }
        if (other.isEmpty()) return@tool "${who.person.name} rewrote no line that someone else wrote in this range."
        buildString {
            // The total adds only the first element of each pair, the rewritten lines, so fix
            // lines are not counted twice.
            val total = other.values.sumOf { it.first }
            appendLine("${who.person.name} rewrote $total lines written by ${other.size} other people.")
            other.entries.sortedByDescending { it.value.first }.forEach { (author, lines) ->
                person(author)
                appendLine("${counted.authors.name(author)} | ${lines.first} lines rewritten | ${lines.second} of them in fixes")
            }
        }.trimEnd()
    }

    return tools
}
