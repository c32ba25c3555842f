package com.altatix.dashboard.insight

import com.altatix.ai.AiModels
import com.altatix.ai.UntrustedData
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionLoop
import com.altatix.ai.session.SessionStep
import com.altatix.client.request.AuthorChatTurn
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.InsightEvidence
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Chat about one author. A question is answered from the facts about the author and whatever the
 * tools read; the answer comes back with the evidence it names and the numbers that could not be
 * traced to what was read.
 */
class AuthorChat(
    private val models: AiModels,
    /** Models the session uses for its housekeeping. */
    private val housekeeping: AiModels,
    private val tools: AuthorTools,
    /** Called with each step of the tool loop. */
    private val watching: suspend (SessionStep) -> Unit = {},
) {

    class Answer(
        /** The answer, trimmed. */
        val text: String,
        /** The evidence for what the answer names. */
        val evidence: List<InsightEvidence>,
        /** Each tool result, in order, as `tool: detail`. */
        val looked: List<String>,
        /** Numbers in the answer that are not in what was read, small whole numbers aside. */
        val unchecked: List<String>,
    )

    suspend fun ask(
        question: String,
        history: List<AuthorChatTurn>,
        about: List<ChatAbout> = emptyList(),
    ): Answer? {
        /**
         * Both texts are built before tools.given, which receives them unfenced. data also calls
         * tools.attached, digest and measures.
         */
        val lead = lead(question, about)
        val data = data(history, about)

        // Tell the tools what the model was shown.
        tools.given("$lead\n\n$data")

        // The question and the facts share one opening message; the facts are fenced as data.
        val opening = "$lead\n\n" + UntrustedData.fence(data, "commits")

        // Every tool result the loop returned, in order.
        val looked = CopyOnWriteArrayList<String>()

        /**
         * The tool list is the base tools, the code tools and the skilled ones. With parallel set,
         * steps may arrive together, so looked is a copy-on-write list.
         */
        val loop = SessionLoop(
            models,
            PURPOSE,
            SYSTEM,
            base(tools) + tools.code() + tools.skilled(),
            tools.skills(),
            BUDGET,
            housekeeping = housekeeping,
            onStep = { step ->
                // Record each result before passing the step on.
                if (step.kind == "result") step.detail?.let { looked.add("${step.tool}: $it") }
                watching(step)
            },
            parallel = true,
        )
        /**
         * The opening holds both the lead and the fenced facts, so the model never sees the facts
         * outside the fence.
         */
        val end = loop.run(opening)

        // No answer when the session ended for the reason "model" or left no summary.
        val text = end.summary?.takeIf { end.reason != "model" }?.trim()?.takeIf { it.isNotEmpty() } ?: return null

        /**
         * Numbers the answer may use are those in everything the tools read. In the filter, a
         * whole number below FREE_BELOW passes unchecked, so "7" is never flagged while "12" is
         * flagged unless read. A number that does not parse as an Int is always checked. The sort
         * is by string, so "100" comes before "20".
         */
        val known = AuthorDigest.numbersIn(tools.read.joinToString("\n"))
        // A number in the answer must be in what was read, or be too small to be worth checking.
        val unchecked = AuthorDigest.numbersIn(text)
            .filter { it !in known && (it.toIntOrNull()?.let { n -> n >= FREE_BELOW } ?: true) }
            .sorted()
        // Every name the answer mentions, resolved to its evidence. A name too short would match the
        // answer by accident, so it is skipped.
        val lower = text.lowercase()
        /**
         * Names are matched case-insensitively as substrings of the answer. Several names can
         * resolve to the same evidence, hence distinct. The cap of MAX_EVIDENCE is applied after
         * sorting by kind and label, so it keeps the first eight in that order, not the most
         * mentioned.
         */
        val evidence = tools.named.entries
            .filter { it.key.length >= MIN_NAME && lower.contains(it.key.lowercase()) }
            .map { it.value }.distinct()
            .sortedWith(compareBy({ it.kind }, { it.label }))
            .take(MAX_EVIDENCE)
        return Answer(text, evidence, looked.toList(), unchecked)
    }

    /** The question, what was attached to it, and that the facts follow. */
    private fun lead(question: String, attached: List<ChatAbout>): String = buildString {
        appendLine("Question from the person, about the work of the author in the facts below: $question")
        // One attachment reads "thing ... it", and several read "things ... them".
        if (attached.isNotEmpty()) {
            appendLine(
                "They attached ${attached.size} thing${if (attached.size == 1) "" else "s"} to it, in " +
                    "the data below: answer about ${if (attached.size == 1) "it" else "them"} first.",
            )
        }
        append("The facts follow, as data.")
    }

    /**
     * The attached things, the digest, the measures and the conversation so far.
     *
     * Only the latest few turns are sent.
     */
    private fun data(history: List<AuthorChatTurn>, attached: List<ChatAbout>): String = buildString {
        val about = tools.about
        tools.attached(attached).let {
            if (it.isNotEmpty()) {
                appendLine(it)
                // Only the attached things past AuthorTools.MAX_ATTACHED are counted as left out.
                // This note appears only when tools.attached returned text.
                if (attached.size > AuthorTools.MAX_ATTACHED) {
                    appendLine("${attached.size - AuthorTools.MAX_ATTACHED} more attached things are left out.")
                }
                appendLine()
            }
        }
        appendLine(tools.digest(about).text)
        tools.measures(about).let { if (it.isNotEmpty()) { appendLine(); appendLine(it) } }

        // The latest exchanges, oldest first so the thread reads in order.
        val turns = history.takeLast(HISTORY)
        if (turns.isNotEmpty()) {
            appendLine()
            // With ten turns of history, the last six are sent, and the header says "(4 earlier
            // exchanges are left out)". With no history, the section is omitted.
            appendLine(
                "The conversation so far" +
                    (if (history.size > turns.size) " (${history.size - turns.size} earlier exchanges are left out)" else "") +
                    ":",
            )
            for (turn in turns) {
                appendLine("Asked: ${turn.question}")
                appendLine("Answered: ${turn.answer}")
            }
        }
    }.trimEnd()

    companion object {
        const val PURPOSE = "dashboard-chat"
        // Counts exchanges, where each turn adds an Asked and an Answered line.
        const val HISTORY = 6

        private const val MAX_EVIDENCE = 8

        /** Shortest name matched back from the answer: "a", "Map" and "to" are not mentioning anything. */
        private const val MIN_NAME = 3

        /** Whole numbers below this are not checked against the facts. */
        private const val FREE_BELOW = 10

        /** The limits a session runs within. */
        private val BUDGET = SessionBudget(iterations = 12, toolUses = 12, wallMillis = 3 * 60_000L, maxOutputTokens = 30_000)

        private val SYSTEM = """
            You answer questions about one person's commits to a codebase, for someone on their team. You are given facts about the
            person (their work, what became of it, their scores), then the question. When the facts do not answer it, read more with
            the tools: reads over the same range of commits, a page at a time, and glob, grep and read_file over the folder's code as
            it is now; call several at once when you need several.
            For a question about how they design or write, about rework and bugs, AI use, habits over time or what they do for others,
            read the skill for it first: it says how to judge and unlocks the tools to do it. Do not ask for what you already have.
            - Answer the question asked, in a few plain sentences. No headings, no bullet lists unless you list files, commits or people.
            - Every point rests on something you were given: name the commit (its short sha), the file, the module or the person.
              Say what you measured and what you read; a judgement you draw from them, say as a judgement.
            - Use only numbers you were given, written as they are. Name files, modules and people as the facts name them.
            - When the facts cannot answer (why a change was made, review comments, pairing, anything outside this range of commits),
              say so in a sentence and say what would answer it. A commit with no AI mark is unknown, never "written without AI".
            - Say "they", never guess a gender. Never write a fact's id (A1, F2, R3, S4) in the answer.
        """.trimIndent()
    }
}
