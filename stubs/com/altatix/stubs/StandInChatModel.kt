package com.altatix.stubs

import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.TextContent
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.output.FinishReason
import dev.langchain4j.model.output.TokenUsage
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * A stand-in for the AI provider, for the example and tests: the provider is a server that can't
 * be had here. It answers only from what it is sent, never from canned facts: the fact rows of the
 * data it was given (`M1 | Commits | …`), the tools it is offered and what they returned.
 *
 * - No tools, JSON asked (the insight writer): insights built from the fact rows, each citing the
 *   ids it used and quoting only their text and numbers.
 * - Tools offered, no `submit_review` (a chat): an answer built from the rows that bear on the
 *   question, quoting their labels and numbers.
 * - `submit_review` offered (a review): lists the author's commits with `commits`, opens some with
 *   `commit_diff`, then submits findings citing the facts and the commits it opened; a refusal is
 *   read and the review submitted again with what it names fixed, a bounded number of times.
 *
 * Each turn is decided from the transcript alone (which tools were called, what came back), so the
 * model keeps no state between calls.
 */
class StandInChatModel : ChatModel {

    override fun doChat(request: ChatRequest): ChatResponse {
        val messages = request.messages()
        val offered = request.toolSpecifications().orEmpty()
        val rows = rows(messages.filterIsInstance<UserMessage>().joinToString("\n") { text(it) })
        val system = messages.filterIsInstance<SystemMessage>().joinToString("\n") { it.text() }

        val reply = when {
            offered.any { it.name() == SUBMIT } -> review(offered, calls(messages), rows)
            offered.isNotEmpty() -> AiMessage.from(answer(question(messages), rows))
            // Asked for JSON at the start of a conversation: the insight writer. A session's closing
            // call without tools ("answer now") gets plain text.
            system.contains("JSON") && messages.none { it is AiMessage } -> AiMessage.from(insights(system, messages, rows))
            else -> AiMessage.from(answer(question(messages), rows))
        }
        val sent = messages.sumOf { it.toString().length }
        val written = (reply.text()?.length ?: 0) + reply.toolExecutionRequests().sumOf { it.arguments().length }
        return ChatResponse.builder()
            .aiMessage(reply)
            .modelName(NAME)
            .tokenUsage(TokenUsage(sent / 4, written / 4))
            .finishReason(if (reply.hasToolExecutionRequests()) FinishReason.TOOL_EXECUTION else FinishReason.STOP)
            .build()
    }

    /** A fact row: `id | label | value | value…`. */
    private class Row(val id: String, val label: String, val values: List<String>) {
        /** The row as a sentence, quoting its label and values as they are. */
        val sentence: String get() = "$label: ${values.joinToString("; ").trimEnd('.')}."
        val text: String get() = (listOf(label) + values).joinToString(" ").lowercase()
    }

    /** A tool call of an earlier turn and the answer it got, if any yet. */
    private class Call(val id: String, val name: String, val args: JsonNode, var result: String? = null) {
        fun arg(name: String): String? = args.get(name)?.takeIf { !it.isNull }?.asString()
    }

    /** A commit whose diff was opened. */
    private class Opened(val sha: String, val file: String, val subject: String?)

    /** What earlier refusals of the submission named as wrong. */
    private class Bans(val refs: Set<String>, val numbers: Set<String>, val dimensions: Set<String>, val noRead: Boolean)

    // ---- insights -------------------------------------------------------------------------------

    /** The JSON the insight writer asks for, from the fact rows. */
    private fun insights(system: String, messages: List<ChatMessage>, rows: List<Row>): String {
        val kinds = KINDS.find(system)?.groupValues?.get(1)?.split('|')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf("pattern")
        fun kind(wanted: String) = if (wanted in kinds) wanted else kinds.first()
        val allowed = numbers(rows.joinToString("\n") { it.sentence })
        val focus = words(question(messages))

        // Rows that bear on the focus first, then one of each sort in turn, the first of each first.
        val groups = rows.groupBy { it.id.first() }.values.map { it.toMutableList() }
        val ordered = ArrayList<Row>()
        while (groups.any { it.isNotEmpty() }) groups.forEach { group -> group.removeFirstOrNull()?.let(ordered::add) }
        val ranked = ordered.sortedByDescending { row -> focus.count { bears(it, row) } }

        // A step the facts point at: a file only they change, and someone who shares their files.
        val sole = rows.firstOrNull { it.id.startsWith("F") && it.text.contains("nobody else") }
        val other = rows.firstOrNull { it.id.startsWith("P") }
        val room = if (sole != null && other != null) MAX_INSIGHTS - 1 else MAX_INSIGHTS

        val out = ArrayList<Map<String, Any>>()
        val titles = HashSet<String>()
        fun add(kind: String, title: String, detail: String, cites: List<String>, max: Int = room) {
            if (out.size >= max || !stands(title, allowed) || !stands(detail, allowed)) return
            if (title.length > MAX_TITLE || detail.length > MAX_DETAIL || !titles.add(title.lowercase())) return
            out += mapOf("kind" to kind(kind), "title" to title, "detail" to detail, "cites" to cites)
        }
        for (row in ranked) {
            val alone = row.text.contains("nobody else")
            when (row.id.first()) {
                'A' -> add("focus", "Work centres on ${row.label}", row.sentence, listOf(row.id))
                'F' -> add(if (alone) "risk" else "focus",
                    if (alone) "${row.label} is changed by them alone" else "Changes to ${row.label}",
                    row.sentence, listOf(row.id))
                'K' -> add("pattern", "Kind of work: ${row.label}", row.sentence, listOf(row.id))
                'P' -> add("pattern", "Shares files with ${row.label}", row.sentence, listOf(row.id))
                else -> add("pattern", "${row.label} in this range", row.sentence, listOf(row.id))
            }
        }
        if (sole != null && other != null) {
            add("suggestion", "Share ${sole.label} with ${other.label}",
                "${sole.sentence} ${other.sentence}", listOf(sole.id, other.id), MAX_INSIGHTS)
        }

        val first = rows.firstOrNull { it.id.startsWith("M") }
        val area = rows.firstOrNull { it.id.startsWith("A") }
        val headline = first?.let { m ->
            "Their ${m.label.lowercase()} in this range: ${m.values.joinToString("; ")}" +
                (area?.let { ", with the most in ${it.label}" } ?: "") + "."
        }?.takeIf { stands(it, allowed) }
        return JSON.writeValueAsString(mapOf("headline" to headline, "insights" to out))
    }

    // ---- chat -----------------------------------------------------------------------------------

    /** An answer from the rows that bear on [question], or from the first few when none does. */
    private fun answer(question: String, rows: List<Row>): String {
        if (rows.isEmpty()) return "The data I was given holds no facts to answer from."
        val words = words(question)
        val bearing = rows
            .map { row -> row to words.count { bears(it, row) } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .map { it.first }
            .take(ANSWER_ROWS)
        return if (bearing.isNotEmpty()) {
            "From the facts I was given: " + bearing.joinToString(" ") { it.sentence }
        } else {
            "None of the facts I was given names this directly. What they do say: " +
                rows.take(ANSWER_ROWS).joinToString(" ") { it.sentence }
        }
    }

    // ---- review ---------------------------------------------------------------------------------

    /** The next step of a review: list commits, open them, then submit and correct. */
    private fun review(offered: List<ToolSpecification>, calls: List<Call>, rows: List<Row>): AiMessage {
        val names = offered.map { it.name() }.toSet()
        val submits = calls.filter { it.name == SUBMIT }
        val last = submits.lastOrNull()?.result
        if (last != null && last.contains("kept") && !refused(last)) return AiMessage.from("The review was submitted. $last")
        if (submits.size >= MAX_SUBMITS) return AiMessage.from("The review was not kept after ${submits.size} attempts. ${last.orEmpty()}")

        val refusals = submits.mapNotNull { it.result }.filter { refused(it) }
        val need = (refusals.flatMap { r -> OPEN_AT_LEAST.findAll(r).map { it.groupValues[1].toInt() } } + MIN_READ).max()

        // The author's commits, paged until there are enough.
        val listings = calls.filter { it.name == LIST }
        if (LIST in names && listings.isEmpty()) return call(calls, LIST, emptyMap())
        val shas = listings.flatMap { shas(it.result.orEmpty()) }.distinct()
        if (LIST in names && shas.size < need) {
            val asked = listings.map { it.arg("page") ?: "1" }.toSet()
            val next = listings.mapNotNull { NEXT_PAGE.find(it.result.orEmpty())?.groupValues?.get(1) }.firstOrNull { it !in asked }
            if (next != null) return call(calls, LIST, mapOf("page" to next))
        }

        // Open their commits: the files of each, then one file's diff.
        val opened = ArrayList<Opened>()
        if (DIFF in names) for (sha in shas) {
            if (opened.size >= need) break
            val diffs = calls.filter { it.name == DIFF && it.arg("sha") == sha }
            val listing = diffs.firstOrNull { it.arg("file") == null }
                ?: return call(calls, DIFF, mapOf("sha" to sha))
            val text = listing.result ?: continue
            val subject = SUBJECT.find(text.lineSequence().first())?.groupValues?.get(1)
            val read = diffs.firstOrNull { it.arg("file") != null && it.result?.lineSequence()?.first()?.contains(": diff") == true }
            if (read != null) {
                opened += Opened(sha, read.arg("file")!!, subject)
                continue
            }
            val tried = diffs.mapNotNull { it.arg("file") }
            val next = files(text).firstOrNull { it !in tried }
            if (next != null && tried.size < FILE_TRIES) return call(calls, DIFF, mapOf("sha" to sha, "file" to next))
        }

        val schema = offered.first { it.name() == SUBMIT }.parameters()
        val submission = submission(schema, rows, opened, bans(refusals))
            ?: return AiMessage.from("I cannot submit a review: the submit tool names no dimensions, or no fact was given to cite.")
        return call(calls, SUBMIT, submission)
    }

    /** The review's arguments, or null when there is nothing to say it with. */
    private fun submission(schema: JsonObjectSchema?, rows: List<Row>, opened: List<Opened>, bans: Bans): Map<String, Any>? {
        val ids = dimensions(schema).filter { it !in bans.dimensions }
        if (ids.isEmpty()) return null
        val allowed = numbers(rows.joinToString("\n") { it.sentence })
        fun fits(text: String) = numbers(text).all { (it in allowed && it !in bans.numbers) || small(it) }

        fun finding(claim: String, basis: String, evidence: List<String>): Map<String, Any>? {
            val kept = evidence.filter { it !in bans.refs }
            if (kept.isEmpty() || !fits(claim)) return null
            return mapOf("claim" to cut(claim, MAX_CLAIM), "basis" to basis, "evidence" to kept)
        }
        fun measured(row: Row) = finding(row.sentence, "measured", listOf(row.id))
        val read = opened.mapNotNull { o ->
            listOfNotNull(
                o.subject?.let { "They changed ${o.file} in the commit \"$it\"; its diff was opened and read." },
                "They changed ${o.file} in one of their commits; its diff was opened and read.",
                "One of their commits was opened and its diff read.",
            ).firstOrNull { fits(it) }?.let { finding(it, if (bans.noRead) "inferred" else "read", listOf("commit:${o.sha}")) }
        }

        val used = HashSet<String>()
        val chosen = LinkedHashMap<String, List<Map<String, Any>>>()
        val readsIn = ids.firstOrNull { it in READS } ?: ids.first()
        for (id in ids) {
            val findings = ArrayList<Map<String, Any>>()
            if (id == readsIn) findings += read
            val sources = SOURCES[id]
            if (sources != null) {
                val pool = rows.filter { it.id.first() in sources && it.id !in used }
                // Rows whose label names the dimension ("Rhythm" for rhythm) speak to it best.
                pool.filter { it.label.lowercase().contains(id) }.ifEmpty { pool }
                    .take(PER_DIMENSION)
                    .forEach { row -> measured(row)?.let { findings += it; used += row.id } }
            }
            if (findings.isNotEmpty()) chosen[id] = findings
        }
        // Speak to enough dimensions: fill the rest with rows not yet used, then with any.
        for (id in ids) {
            if (chosen.size >= MIN_DIMENSIONS) break
            if (id in chosen) continue
            val pool = rows.filter { it.id !in used }.ifEmpty { rows }
            val findings = pool.asSequence().mapNotNull { row -> measured(row)?.also { used += row.id } }
                .take(PER_DIMENSION).toList()
            if (findings.isNotEmpty()) chosen[id] = findings
        }
        if (chosen.isEmpty()) return null

        val dimensions = chosen.map { (id, findings) ->
            mapOf("id" to id, "summary" to cut(findings.first()["claim"] as String, MAX_SUMMARY), "findings" to findings)
        }
        val first = rows.firstOrNull { it.id.startsWith("M") }
        val headline = first?.let { "Their ${it.label.lowercase()} in this range: ${it.values.joinToString("; ")}." }
            ?.takeIf { fits(it) }
        return buildMap {
            headline?.let { put("headline", it) }
            put("dimensions", dimensions)
            put("limits", LIMITS)
        }
    }

    /** The dimension ids the submit tool's schema names ("One of: a, b, c."). */
    private fun dimensions(schema: JsonObjectSchema?): List<String> {
        val array = schema?.properties()?.get("dimensions") as? JsonArraySchema ?: return emptyList()
        val id = (array.items() as? JsonObjectSchema)?.properties()?.get("id") as? JsonStringSchema
        val listed = id?.description() ?: array.description() ?: return emptyList()
        return listed.substringAfter(':').trim().trimEnd('.').split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /** What the refusals so far named: references, numbers and dimensions to leave out. */
    private fun bans(refusals: List<String>) = Bans(
        refs = refusals.flatMap { r -> BAD_REF.findAll(r).map { it.groupValues[1] } }.toSet(),
        numbers = refusals.flatMap { r -> BAD_NUMBERS.findAll(r).flatMap { it.groupValues[1].split(", ") } }.toSet(),
        dimensions = refusals.flatMap { r -> BAD_DIMENSION.findAll(r).map { it.groupValues[1] } }.toSet(),
        noRead = refusals.any { it.contains("says it was read in code") },
    )

    private fun refused(result: String) = result.contains("not kept") || result.contains("Correct these")

    // ---- the transcript -------------------------------------------------------------------------

    /** Every tool call made so far, with its result. */
    private fun calls(messages: List<ChatMessage>): List<Call> {
        val calls = ArrayList<Call>()
        for (message in messages) {
            when (message) {
                is AiMessage -> message.toolExecutionRequests().forEach { r ->
                    val args = runCatching { JSON.readTree(r.arguments().ifBlank { "{}" }) }.getOrNull() ?: JSON.createObjectNode()
                    calls += Call(r.id().orEmpty(), r.name(), args)
                }
                is ToolExecutionResultMessage -> {
                    val call = calls.firstOrNull { it.result == null && it.id == message.id() }
                        ?: calls.firstOrNull { it.result == null && it.name == message.toolName() }
                    call?.result = message.text()
                }
                else -> Unit
            }
        }
        return calls
    }

    /** One tool call, with an id no earlier call has. */
    private fun call(calls: List<Call>, name: String, args: Map<String, Any>): AiMessage =
        AiMessage.from(
            listOf(
                ToolExecutionRequest.builder()
                    .id("call-${calls.size + 1}")
                    .name(name)
                    .arguments(JSON.writeValueAsString(args))
                    .build(),
            ),
        )

    private fun text(message: UserMessage): String =
        message.contents().filterIsInstance<TextContent>().joinToString("\n") { it.text() }

    /** The question: the first line of the first user message, after its lead-in. */
    private fun question(messages: List<ChatMessage>): String {
        val first = messages.filterIsInstance<UserMessage>().firstOrNull()?.let { text(it) }?.lineSequence()?.first().orEmpty()
        return if (first.contains(": ")) first.substringAfter(": ") else first
    }

    private fun rows(text: String): List<Row> =
        ROW.findAll(text).map { m ->
            val parts = m.groupValues[2].split(" | ").map { it.trim() }
            Row(m.groupValues[1], parts.first(), parts.drop(1))
        }.distinctBy { it.id }.toList()

    /** Short commit ids in a listing: hex runs with a letter in them, or of the listing's length. */
    private fun shas(text: String): List<String> =
        text.lineSequence().mapNotNull { line ->
            HEX.findAll(line).map { it.value }.firstOrNull { s -> s.any { it in 'a'..'f' } || s.length == SHORT_SHA }
        }.toList()

    /** The text files a commit_diff listing names (`path | status | n added, m removed`). */
    private fun files(text: String): List<String> =
        text.lineSequence()
            .map { it.split(" | ") }
            .filter { it.size >= 3 && it[2].contains("added") && it.none { p -> p.trim() == "not text" } }
            .map { it[0].trim() }
            .toList()

    private fun words(text: String): List<String> =
        text.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length >= 3 && it !in STOP }.distinct()

    private fun bears(word: String, row: Row): Boolean =
        row.text.contains(word) || (word.length > 4 && row.text.contains(word.removeSuffix("s")))

    private fun numbers(text: String): Set<String> = NUMBER.findAll(text).mapTo(HashSet()) { it.value.replace(",", "") }

    private fun small(number: String) = number.toIntOrNull()?.let { it < FREE_BELOW } == true

    /** Holds no fact id and only numbers from the facts (or small ones). */
    private fun stands(text: String, allowed: Set<String>): Boolean =
        !ID_IN_TEXT.containsMatchIn(text) && numbers(text).all { it in allowed || small(it) }

    /** [text] cut at a word to at most [max] characters. */
    private fun cut(text: String, max: Int): String =
        if (text.length <= max) text else text.take(max - 1).substringBeforeLast(' ') + "…"

    companion object {
        const val NAME = "stand-in"

        private const val SUBMIT = "submit_review"
        private const val LIST = "commits"
        private const val DIFF = "commit_diff"

        /** Commits opened before submitting, as AuthorReview's check asks (more if a refusal asks for more). */
        private const val MIN_READ = 4
        private const val MIN_DIMENSIONS = 3
        private const val MAX_SUBMITS = 4
        private const val FILE_TRIES = 3
        private const val PER_DIMENSION = 2
        private const val SHORT_SHA = 8
        private const val ANSWER_ROWS = 4
        private const val MAX_INSIGHTS = 6
        private const val MAX_TITLE = 160
        private const val MAX_DETAIL = 800
        private const val MAX_CLAIM = 500
        private const val MAX_SUMMARY = 700
        private const val FREE_BELOW = 10

        private val JSON = JsonMapper.shared()

        private val ROW = Regex("""(?m)^[ \t]*([MAKFPRS]\d{1,2}) \| (.+)$""")
        private val NUMBER = Regex("""\d+(?:[.,]\d+)*""")
        private val ID_IN_TEXT = Regex("""\b[MAKFP]\d{1,2}\b""")
        private val KINDS = Regex(""""kind"\s*:\s*"([a-z|]+)"""")
        private val HEX = Regex("""\b[0-9a-f]{7,40}\b""")
        private val NEXT_PAGE = Regex("""page=(\d+)""")
        private val SUBJECT = Regex("""^\S+ by .+? on \S+: (.*)$""")
        private val OPEN_AT_LEAST = Regex("""open at least (\d+)""")
        private val BAD_REF = Regex("""cites "([^"]+)", which""")
        private val BAD_NUMBERS = Regex("""quotes (.+?), which is in nothing""")
        private val BAD_DIMENSION = Regex("""no dimension "([^"]*)"""")

        /** Which rows speak to which dimension, by their id's letter; design and style are read in code. */
        private val SOURCES = mapOf(
            "strengths" to "AK",
            "ownership" to "AF",
            "team" to "P",
            "reliability" to "R",
            "maturity" to "S",
            "consistency" to "M",
            "rhythm" to "M",
            "ai" to "R",
        )
        private val READS = setOf("design", "style")

        private val LIMITS = listOf(
            "Why each change was made, and what review or pairing shaped it, cannot be seen in Git.",
            "Work outside this range or this repository, and any AI use that left no mark in a commit, is not seen.",
        )

        private val STOP = setOf(
            "the", "and", "for", "are", "was", "were", "what", "which", "who", "how", "why", "when", "where",
            "does", "did", "has", "have", "had", "their", "they", "them", "this", "that", "with", "from",
            "about", "into", "most", "much", "many", "any", "some", "there", "been", "being", "can", "could",
            "would", "should", "you", "your", "our", "its", "not", "all", "out", "over",
        )
    }
}
