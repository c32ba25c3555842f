/*
 * Drives one model session. run sends the system text and an opening, then loops reply by reply,
 * running each reply's tool calls and feeding their results back. It stops when the model answers
 * without tools and until gives no follow-up, when a tool marked ends succeeds, or when the budget
 * is spent. Tools named by any skill stay hidden until read_skills reads that skill and adds them
 * to the run's unlocked set. A per-run cache answers repeated cacheable calls. Every text, call
 * and result goes to onStep in order. When the transcript passes ROOM characters, old tool results
 * are blanked a limited number of times before the size ends the session.
 */
package com.altatix.ai.session

import com.altatix.ai.AiModels
import com.altatix.ai.UntrustedData
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * The tool loop: sends the system text, the opening and the tools, runs the tool calls the model
 * makes, offers the skills and ends with the model's last text.
 */
class SessionLoop(
    private val models: AiModels,
    private val purpose: String,
    private val system: String,
    private val tools: List<SessionTool>,
    private val skills: List<SessionSkill>,
    private val budget: SessionBudget,
    private val housekeeping: AiModels,
    private val onStep: suspend (SessionStep) -> Unit = {},
    private val parallel: Boolean = false,
) {
    /** How a session ended: the model's last text and why (`done`, `budget`, `model`). */
    class End(val summary: String?, val reason: String)

    /** One call of a reply, with the tool it reaches (null when none is open by that name). */
    private class Call(val request: ToolExecutionRequest, val tool: SessionTool?, val args: JsonNode)

    /** What a call answered, and whether it did its work. */
    private class Outcome(val text: String, val ok: Boolean)

    /** Tools some skill names: withheld until such a skill is read. */
    private val gated: Set<String> = skills.flatMapTo(HashSet()) { it.tools }

    // until is asked each time the model stops calling tools. A non-null text is sent as the next
    // user message and the loop goes on, so one run can hold several exchanges.
    suspend fun run(opening: String, until: suspend () -> String? = { null }): End {
        val started = System.currentTimeMillis()
        val messages = mutableListOf<ChatMessage>(SystemMessage.from(systemText()), UserMessage.from(opening))
        // unlocked and cache use concurrent structures because parallel calls may write them from
        // several coroutines at once.
        val unlocked: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val cache = ConcurrentHashMap<String, String>()
        // replies counts model replies against budget.iterations. uses counts tool calls started
        // against budget.toolUses. truncations counts transcript cuts against budget.truncations.
        var replies = 0
        var uses = 0
        var truncations = 0
        var last: String? = null
        // toolRound is true while the latest reply made tool calls, meaning the transcript ends in
        // results the model has not answered yet.
        var toolRound = false

        while (true) {
            // The budget is checked before each request, so the results of the last tool round are
            // already in the transcript when it runs out.
            var over = replies >= budget.iterations || uses >= budget.toolUses ||
                System.currentTimeMillis() - started >= budget.wallMillis
            // Over ROOM characters, the oldest results are cut while cuts remain. Once
            // budget.truncations cuts are used, the size alone ends the session.
            if (!over && length(messages) > ROOM) {
                if (truncations < budget.truncations) {
                    truncations++
                    cut(messages)
                } else {
                    over = true
                }
            }
            // After a tool round, running out costs one more chat, without tools, and falls back
            // to last if that chat gives no text. Example: with iterations 10 reached right after
            // a tool round, an 11th request is still made.
            if (over) return End(if (toolRound) finalAnswer(messages) ?: last else last, "budget")

            val offered = offered(unlocked)
            // The tools are offered anew on each reply, so a skill read in one round opens its
            // tools from the next reply on.
            val reply = chat(messages, offered.map(::specification))
            replies++
            messages += reply
            // A blank text counts as none, so it neither replaces last nor produces a step.
            val text = reply.text()?.takeIf { it.isNotBlank() }
            if (text != null) {
                last = text
                onStep(SessionStep("text", text = text))
            }

            // A reply with no tool calls is the model's answer. The reason is done only when that
            // reply has non-blank text, otherwise it is model.
            if (!reply.hasToolExecutionRequests()) {
                toolRound = false
                val next = until()
                if (next != null) {
                    messages += UserMessage.from(next)
                    continue
                }
                return if (text != null) End(text, "done") else End(null, "model")
            }

            toolRound = true
            val byName = offered.associateBy { it.name }
            // A call naming a tool that is not offered gets a null tool. Arguments that are absent
            // or not a JSON object become an empty object. Both kinds of call are still answered,
            // so every request gets a result message.
            val calls = reply.toolExecutionRequests().map { Call(it, byName[it.name()], arguments(it.arguments())) }
            calls.forEach { onStep(SessionStep("call", tool = it.request.name(), detail = it.request.arguments())) }

            // Calls beyond the budget are answered without running.
            val allowed = (budget.toolUses - uses).coerceAtLeast(0)
            val running = calls.take(allowed)
            uses += running.size
            // Calls run at once only when parallel is on, more than one call runs, and every call
            // reaches a batchable tool that does not write. One unknown tool keeps the whole round
            // sequential.
            val together = parallel && running.size > 1 && running.all { it.tool?.batchable == true && !it.tool.writes }
            // Both paths keep the calls' order, and the zip below pairs each call with its outcome
            // by that order.
            val outcomes = if (together) {
                coroutineScope { running.map { call -> async { execute(call, unlocked, cache) } }.awaitAll() }
            } else {
                running.map { execute(it, unlocked, cache) }
            } + calls.drop(allowed).map { Outcome("Not run: the session's ${budget.toolUses} tool calls are spent.", false) }

            // Results go into the transcript in call order. Any successful call to an ends tool
            // sets ended, but every result is recorded before the loop returns.
            var ended = false
            calls.zip(outcomes).forEach { (call, outcome) ->
                val result = outcome.text.let {
                    // A result longer than RESULT characters is cut to that length with a note of
                    // how many characters were dropped. The cut text is what onStep and the
                    // transcript both get.
                    if (it.length > RESULT) it.take(RESULT) + "\n(cut: ${it.length - RESULT} more characters)" else it
                }
                onStep(SessionStep("result", tool = call.request.name(), detail = result))
                messages += ToolExecutionResultMessage.from(call.request, result)
                if (outcome.ok && call.tool?.ends == true) ended = true
            }
            // The summary is last, the model's latest non-blank text, not the ending tool's
            // answer.
            if (ended) return End(last, "done")
        }
    }

    /** Runs one call: a refusal or a failure becomes its answer; a repeat of a cacheable call is answered from before. */
    private suspend fun execute(call: Call, unlocked: MutableSet<String>, cache: MutableMap<String, String>): Outcome {
        // read_skills is handled here, only when skills exist. With no skills that name is not
        // offered and falls through to the not-open answer.
        if (call.request.name() == READ_SKILLS && skills.isNotEmpty()) {
            return try {
                Outcome(readSkills(call.args, unlocked), true)
            } catch (e: SessionRefusal) {
                Outcome("Refused: ${e.message}", false)
            }
        }
        val tool = call.tool
            ?: return Outcome("No tool called ${call.request.name()} is open; read the skill that offers it.", false)
        // The key is the tool name plus the arguments' JSON text. The same arguments written in
        // another key order make a different key.
        val key = "${tool.name} ${call.args}"
        if (tool.cacheable) cache[key]?.let { return Outcome(it, true) }
        val text = try {
            // budget.tool is a timeout in milliseconds. A timeout, a refusal or an exception
            // becomes a failed outcome, and failed outcomes are never cached, so a retry runs
            // again.
            withTimeoutOrNull(budget.tool) { tool.run(call.args) }
                ?: return Outcome("Failed: the tool took longer than ${budget.tool} ms.", false)
        } catch (e: SessionRefusal) {
            return Outcome("Refused: ${e.message}", false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Outcome("Failed: ${e.message ?: e.javaClass.simpleName}", false)
        }
        if (tool.cacheable) cache[key] = text
        return Outcome(text, true)
    }

    /** The texts of the skills named, unlocking their tools. */
    private fun readSkills(args: JsonNode, unlocked: MutableSet<String>): String {
        // Names are split at commas, trimmed, stripped of blanks and deduplicated, then matched to
        // skills ignoring case. No names at all is a refusal. An unknown name gets a line listing
        // the skills instead of failing the call.
        val names = ToolArgs.required(args, "names").split(',').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        return names.joinToString("\n\n") { name ->
            val skill = skills.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: return@joinToString "No skill is called $name. Skills: ${skills.joinToString { it.name }}."
            // The unlocked set lives for the whole run, so the skill's tools stay open until the
            // run ends.
            unlocked += skill.tools
            "# Skill ${skill.name}\n${skill.text}" +
                if (skill.tools.isEmpty()) "" else "\nTools now open: ${skill.tools.joinToString()}."
        }
    }

    /** The loop's skill tool, the tools no skill names, and those unlocked so far. */
    private fun offered(unlocked: Set<String>): List<SessionTool> {
        // read_skills is offered only when there are skills. Tools in no skill are always offered,
        // and gated ones once unlocked.
        val own = if (skills.isEmpty()) emptyList() else listOf(skillTool)
        return own + tools.filter { it.name !in gated || it.name in unlocked }
    }

    // The description lists the skills' names as they are when the loop is built.
    private val skillTool = SessionTool(
        READ_SKILLS,
        "Reads skills by name (${skills.joinToString { it.name }}): how to judge, and the tools to do it. " +
            "Read all you need in one call.",
        JsonObjectSchema.builder()
            .addStringProperty("names", "The skills' names, separated by commas.")
            .required("names")
            .build(),
        batchable = true,
    )

    private fun systemText(): String = buildString {
        // The untrusted-data policy always follows the caller's system text. Each skill is listed
        // with only its first sentence.
        append(system).append("\n\n").append(UntrustedData.POLICY)
        if (skills.isNotEmpty()) {
            append("\n\nSkills:")
            skills.forEach { append("\n- ").append(it.name).append(": ").append(firstSentence(it.text)) }
            append("\nRead skills with the $READ_SKILLS tool; reading a skill unlocks the tools it names.")
        }
    }

    private fun firstSentence(text: String): String {
        // Whitespace, newlines included, is collapsed first. The end is then the first period
        // followed by a space. Example: "Judge tests.\nThen more." gives "Judge tests.". A text
        // with no such period is returned whole.
        val flat = text.replace(Regex("\\s+"), " ").trim()
        val end = flat.indexOf(". ")
        return if (end < 0) flat else flat.take(end + 1)
    }

    private suspend fun chat(messages: List<ChatMessage>, specifications: List<ToolSpecification>): AiMessage {
        // The request takes a copy of the messages. Tools and the output cap are set only when
        // there are any.
        val request = ChatRequest.builder()
            .messages(messages.toList())
            .apply { if (specifications.isNotEmpty()) toolSpecifications(specifications) }
            .apply { budget.maxOutputTokens?.let { maxOutputTokens(it) } }
            .build()
        return models.chat(purpose, request).aiMessage()
    }

    /** After a round of tool calls, one last chat without tools for the answer. */
    private suspend fun finalAnswer(messages: MutableList<ChatMessage>): String? {
        // The nudge stays in the transcript. This chat is not counted in replies and gets no
        // tools, so the model must answer in text.
        messages += UserMessage.from("Answer now with what you have.")
        val text = chat(messages, emptyList()).text()?.takeIf { it.isNotBlank() } ?: return null
        onStep(SessionStep("text", text = text))
        return text
    }

    /** Replaces the oldest tool results until the transcript is back to half the room. */
    private fun cut(messages: MutableList<ChatMessage>) {
        // The running size drops by each result's length minus CUT's length, which tracks length()
        // without recounting. Results already cut are skipped, and cutting stops at or below ROOM
        // / 2, which is 200,000 characters.
        var size = length(messages)
        for (i in messages.indices) {
            if (size <= ROOM / 2) return
            val old = messages[i] as? ToolExecutionResultMessage ?: continue
            if (old.text() == CUT) continue
            size -= old.text().length - CUT.length
            // The result keeps its id and tool name, so it still pairs with the model's tool
            // request.
            messages[i] = ToolExecutionResultMessage.from(old.id(), old.toolName(), CUT)
        }
    }

    // Sizes are counted in characters, not tokens. A user message with several parts counts as
    // zero, and a reply counts its text plus its tool-call arguments.
    private fun length(messages: List<ChatMessage>): Int = messages.sumOf { message ->
        when (message) {
            is SystemMessage -> message.text().length
            is UserMessage -> if (message.hasSingleText()) message.singleText().length else 0
            is AiMessage -> (message.text()?.length ?: 0) +
                (if (message.hasToolExecutionRequests()) message.toolExecutionRequests().sumOf { it.arguments().orEmpty().length } else 0)
            is ToolExecutionResultMessage -> message.text().length
            else -> 0
        }
    }

    private fun specification(tool: SessionTool): ToolSpecification =
        ToolSpecification.builder().name(tool.name).description(tool.description).parameters(tool.parameters).build()

    // Missing, blank, unparseable or non-object arguments all become an empty object. The tool
    // then refuses through ToolArgs instead of the loop failing.
    private fun arguments(text: String?): JsonNode {
        if (text.isNullOrBlank()) return mapper.createObjectNode()
        return try {
            mapper.readTree(text).takeIf { it.isObject } ?: mapper.createObjectNode()
        } catch (e: Exception) {
            mapper.createObjectNode()
        }
    }

    private companion object {
        const val READ_SKILLS = "read_skills"
        /**
         * RESULT caps one tool answer and ROOM caps the whole transcript, both in characters.
         */
        const val RESULT = 20_000
        const val ROOM = 400_000
        const val CUT = "(cut to save room)"
        val mapper: JsonMapper = JsonMapper.builder().build()
    }
}
