/*
 * Asks a language model, through a tool-using SessionLoop, to review one author's commits, and
 * keeps only a review that passes checks. write builds an opening message from the author's facts,
 * runs the loop with reading tools plus a submit tool, and returns whatever check stored. check
 * validates the submitted JSON dimension by dimension, delegating each finding and the ladder
 * level to helpers that resolve cited references through AuthorTools. It also rejects numbers the
 * tools never returned. A review with problems is refused back to the model up to RETRIES times
 * and is then kept, but only if enough dimensions still stand. State lives on the instance: the
 * kept review, the refusal count and the tool outputs seen so far.
 */
package com.altatix.dashboard.insight

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionLoop
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionStep
import com.altatix.ai.session.SessionTool
import com.altatix.client.response.dashboard.ReviewDimension
import com.altatix.client.response.dashboard.ReviewFinding
import com.altatix.client.response.dashboard.ReviewLevel

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import tools.jackson.databind.JsonNode

/**
 * Writes a review of one person's work, in which every finding must cite the commits, files
 * or facts it rests on.
 */
class AuthorReview(
    private val models: AiModels,
    private val housekeeping: AiModels,
    private val tools: AuthorTools,
    private val watching: suspend (SessionStep) -> Unit = ignoreSteps,
) {
    /**
     * Empty until check accepts a submission; write returns whatever is here once the loop ends,
     * so null means nothing passed.
     */
    private val accepted = AtomicReference<Written?>(null)
    /**
     * Counts only submissions that had issues, because the increment sits behind the issues check
     * in check.
     */
    private val refused = AtomicInteger()

    /** What the tools returned while writing, other than the submission, each line led by the tool. */
    private val looked = CopyOnWriteArrayList<String>()

    /**
     * Neither this field state nor looked or refused is reset here; each call continues from what
     * earlier calls left on this instance.
     */
    suspend fun write(focus: String? = null): Written? {
        val lead = lead(focus)
        val data = data()
        // AuthorTools receives the plain lead and facts, while the model's first message carries
        // the facts wrapped by UntrustedData.fence under the label "commits".
        tools.given(lead + "\n\n" + data)
        val opening = lead + "\n\n" + UntrustedData.fence(data, "commits")

        // Tools are the base set, code tools, skill-unlocked tools and the submit tool, in that
        // order. onStep keeps each non-submit tool result with its tool name, then forwards every
        // step to watching.
        val loop = SessionLoop(
            models = models,
            purpose = PURPOSE,
            system = SYSTEM,
            tools = base(tools) + tools.code() + tools.skilled() + submit(),
            skills = tools.skills(),
            budget = BUDGET,
            housekeeping = housekeeping,
            onStep = {
                if (it.kind == "result" && it.tool != SUBMIT)
                    it.detail?.let { o -> looked += "${it.tool}: $o" }
                watching(it)
            },
        )

        // The session is not done while no review has been kept.
        loop.run(opening, until = { if (accepted.get() == null) "Submit the review with submit_review first." else null })
        // Returns null when the loop ended without check ever accepting a submission.
        return accepted.get()
    }

    /**
     * The focus line appears only when focus is non-null and quotes it verbatim. For example,
     * focus "testing" adds one line ending in "in their words: testing".
     */
    private fun lead(focus: String?) = buildString {
        append(
            "Review the work of the person in the facts below, in this range of commits.\n"
        )
        focus?.let { append("The person asking wants the review to look at this in particular, in their words: $it\n") }
        append("The facts follow, as data.")
    }

    /**
     * Facts are the digest text for tools.about, then a blank line and the measures only when they
     * are non-empty. Trailing whitespace is trimmed so the fence in write ends on text.
     */
    private fun data() = buildString {
        val about = tools.about
        append(tools.digest(about).text).append('\n')
        tools.measures(about).takeIf { it.isNotEmpty() }?.let { append('\n').append(it).append('\n') }
    }.trimEnd()

    /**
     * The schema requires only dimensions and limits at the top level, and headline and level may
     * be absent. Within items it requires id, summary and findings per dimension, and claim, basis
     * and evidence per finding. Listed ids and ladder titles come from TITLES and LADDER, so
     * editing those constants changes what the model is told.
     */
    private fun submit() = SessionTool(
        name = SUBMIT,
        description = "Submit the review. It is checked: every finding must cite what it rests " +
            "on, by references you were given, and a finding that fails is told back to you. " +
            "Call it alone, once you have read what you need.",
        parameters =
            JsonObjectSchema.builder()
                .addStringProperty("headline", "One sentence: the shape of this person's work in this range.")
                .addProperty(
                    "dimensions",
                    JsonArraySchema.builder()
                        .description("One entry per dimension you can speak to: ${TITLES.keys.joinToString()}.")
                        .items(
                            JsonObjectSchema.builder()
                                .addStringProperty("id", "One of: ${TITLES.keys.joinToString()}.")
                                .addStringProperty(
                                    "level",
                                    "A few words placing it, when you can; leave out when you cannot.",
                                )
                                .addStringProperty("summary", "One or two sentences.")
                                .addProperty(
                                    "findings",
                                    JsonArraySchema.builder()
                                        .items(
                                            JsonObjectSchema.builder()
                                                .addStringProperty("claim", "One point, in a sentence or two.")
                                                .addStringProperty(
                                                    "basis",
                                                    "measured (counted from Git), read (seen in code you opened) " +
                                                        "or inferred (a judgement drawn from those).",
                                                )
                                                .addProperty(
                                                    "evidence",
                                                    JsonArraySchema.builder()
                                                        .description(
                                                            "References: a fact id (M1, R2, S3, A1, F2, P1), " +
                                                                "commit:<sha>, file:<path> or file:<path>:<line>, " +
                                                                "area:<module>, person:<name>.",
                                                        )
                                                        .items(JsonStringSchema.builder().build())
                                                        .build(),
                                                )
                                                .required("claim", "basis", "evidence")
                                                .build(),
                                        )
                                        .build(),
                                )
                                .required("id", "summary", "findings")
                                .build(),
                        )
                        .build(),
                )
                .addProperty(
                    "level",
                    JsonObjectSchema.builder()
                        .description(
                            "The ladder rung this history is consistent with; read the leveling " +
                                "skill first. Leave out when there is too little to place them.",
                        )
                        .addStringProperty(
                            "title",
                            "One of: ${LADDER.joinToString()}.",
                        )
                        .addStringProperty("confidence", "low, medium or high.")
                        .addStringProperty(
                            "summary",
                            "Why this rung and not the ones beside it, in two or three sentences.",
                        )
                        .addProperty(
                            "evidence",
                            JsonArraySchema.builder()
                                .description("References, as for a finding.")
                                .items(JsonStringSchema.builder().build())
                                .build(),
                        )
                        .required("title", "confidence", "summary", "evidence")
                        .build(),
                )
                .addProperty(
                    "limits",
                    JsonArraySchema.builder()
                        .description("What could not be judged from Git, each in a sentence.")
                        .items(JsonStringSchema.builder().build())
                        .build(),
                )
                .required("dimensions", "limits")
                .build(),
        writes = true,
        check = submitCheck(this),
    )

    /**
     * Collects every problem into issues rather than stopping at the first, so one refusal reports
     * all of them. quoted holds every number found in what the tools have read, and each text
     * field is checked against it.
     */
    internal fun check(args: JsonNode): String {
        val issues = ArrayList<String>()
        val quoted = AuthorDigest.numbersIn(tools.read.joinToString("\n"))

        val dimensions =
            ModelJson.array(args, "dimensions").mapNotNull {
                // A missing id becomes null here; TITLES[null] is null, so the message reads "no
                // dimension \"null\"" and the entry is dropped.
                val id = ModelJson.string(it, "id")?.trim()?.lowercase()
                val title = TITLES[id]
                if (title == null) {
                    issues.add("There is no dimension \"$id\": use ${TITLES.keys.joinToString()}.")
                    return@mapNotNull null
                }
                val summary = ModelJson.string(it, "summary")?.trim().orEmpty()
                if (summary.isEmpty()) {
                    issues.add("$title has no summary.")
                    return@mapNotNull null
                }
                // The length check runs first; an overlong summary drops the dimension before its
                // numbers are examined.
                if (!checkFits(issues, "The summary of $title", summary, MAX_SUMMARY)) return@mapNotNull null
                if (!checkNumbers(issues, quoted, "The summary of $title", summary)) return@mapNotNull null

                // The per-dimension level is optional. If it is too long or quotes an unknown
                // number, it becomes null and an issue is recorded, but the dimension itself
                // survives.
                val level =
                    ModelJson.string(it, "level")?.trim()?.takeIf { level ->
                        level.isNotEmpty() &&
                            checkFits(issues, "The level of $title", level, MAX_LEVEL) &&
                            checkNumbers(issues, quoted, "The level of $title", level)
                    }

                // Each finding is numbered by its position in the submitted array, so "Finding 3"
                // still means the third even after earlier ones fail.
                val findings =
                    ModelJson.array(it, "findings").mapIndexedNotNull { i, raw ->
                        finding(
                            title,
                            i + 1,
                            raw,
                            issues,
                            numbersCheck(issues, quoted),
                            fitsCheck(issues),
                        )
                    }
                // A dimension survives only with at least one finding that resolved evidence.
                if (findings.isEmpty()) {
                    issues.add("$title has no finding that stands: give it one with evidence, or leave the dimension out.")
                    return@mapNotNull null
                }
                // id is non-null here because a null id already failed the TITLES lookup.
                // distinctBy then keeps the first of any repeated id without reporting the
                // duplicate.
                ReviewDimension(id!!, title, level, summary, findings)
            }.distinctBy { it.id }

        // Same pattern as the dimension level: an invalid headline is recorded as an issue and
        // becomes null rather than failing the whole review.
        val headline =
            ModelJson.string(args, "headline")?.trim()?.takeIf { headline ->
                headline.isNotEmpty() &&
                    checkFits(issues, "The headline", headline, MAX_SUMMARY) &&
                    checkNumbers(issues, quoted, "The headline", headline)
            }
        // Limits that are too long or quote unknown numbers are removed individually; the rest are
        // kept.
        val limits =
            ModelJson.strings(args, "limits").filter {
                checkFits(issues, "A limit", it, MAX_SUMMARY) &&
                    checkNumbers(issues, quoted, "A limit", it)
            }

        // A level that is absent or not a JSON object is skipped silently, with no issue.
        val level = args.get("level")?.takeIf { it.isObject }?.let {
            level(
                it,
                issues,
                numbersCheck(issues, quoted),
                fitsCheck(issues),
            )
        }

        // Counts the dimensions left after every drop above, not the number submitted.
        if (dimensions.size < MIN_DIMENSIONS)
            issues.add("A review speaks to at least $MIN_DIMENSIONS dimensions; ${dimensions.size} stand.")
        // At least MIN_READ of their commits must have been opened, or all of them when they have fewer.
        val commits = tools.counted.byAuthor[tools.about.id].orEmpty()
        // With 10 commits by the author, needed is 4; with 2 commits, needed is 2; with none,
        // needed is 0 and the check cannot fail.
        val needed = minOf(MIN_READ, commits.size)
        if (tools.commitsOpened < needed)
            issues.add(
                "You opened ${tools.commitsOpened} of their commits; a review reads code. " +
                    "Read the reading-code skill and open at least $needed of their commits " +
                    "with commit_diff (their largest, their most rewritten, a recent and an " +
                    "early one), then submit again with what you read.",
            )

        // Short-circuit order matters: the counter grows only when there are issues. Submissions 1
        // and 2 with issues throw. From the third on, a review with at least MIN_DIMENSIONS
        // dimensions is kept despite its issues, including an unmet reading requirement, while
        // fewer dimensions always throw.
        if (issues.isNotEmpty() && (refused.incrementAndGet() <= RETRIES || dimensions.size < MIN_DIMENSIONS))
            throw SessionRefusal("the review was not kept. Correct these and submit again:\n" + issues.joinToString("\n") { "- $it" })

        // Stores only the parts that passed, and looked is copied at this moment. A later accepted
        // submission replaces this one.
        accepted.set(
            Written(
                headline = headline,
                dimensions = dimensions,
                limits = limits,
                looked = looked.toList(),
                commitsRead = tools.commitsOpened,
                level = level,
            ),
        )
        val findings = dimensions.sumOf { it.findings.size }
        // For example: "Review kept: 3 dimensions, 7 findings, level Senior Software Engineer."
        return "Review kept: ${dimensions.size} dimensions, $findings findings${level?.let { ", level ${it.title}" }.orEmpty()}."
    }

    /**
     * Validates the overall ladder placement. Any failure records one issue and returns null, so
     * the review is kept without a level rather than with a partial one.
     */
    private fun level(
        node: JsonNode,
        issues: MutableList<String>,
        numbers: (String, String) -> Boolean,
        fits: (String, String, Int) -> Boolean,
    ): ReviewLevel? {
        val asked = ModelJson.string(node, "title")?.trim().orEmpty()
        // Matching ignores case, but the stored title is the LADDER spelling, so "senior software
        // engineer" becomes "Senior Software Engineer".
        val title = LADDER.firstOrNull { it.equals(asked, ignoreCase = true) }
        if (title == null) {
            issues.add("The level \"$asked\" is not on the ladder: use ${LADDER.joinToString()}, or leave the level out.")
            return null
        }
        val confidence = ModelJson.string(node, "confidence")?.trim()?.lowercase()
        // A null confidence is not in CONFIDENCES, so it fails here. That makes the later
        // confidence!! non-null.
        if (confidence !in CONFIDENCES) {
            issues.add("The level's confidence is \"$confidence\": use low, medium or high.")
            return null
        }
        val summary = ModelJson.string(node, "summary")?.trim().orEmpty()
        if (summary.isEmpty()) {
            issues.add("The level has no summary: say why this rung.")
            return null
        }
        if (!fits("The level's summary", summary, MAX_SUMMARY)) return null
        if (!numbers("The level's summary", summary)) return null

        // Each cited reference goes through tools.resolve. An unresolved one adds an issue, but
        // the level still stands if at least one other reference resolves.
        val resolved =
            ModelJson.strings(node, "evidence").mapNotNull {
                tools.resolve(it) ?: run {
                    issues.add("The level cites \"$it\", which no tool returned.")
                    null
                }
            }
        if (resolved.isEmpty()) {
            issues.add("The level cites nothing that stands: place them from commits and facts you were given, or leave the level out.")
            return null
        }
        // Keeps the second component of each resolved pair, de-duplicated and capped at
        // MAX_EVIDENCE, so a level citing nine distinct things stores six.
        return ReviewLevel(title, confidence!!, summary, resolved.map { it.second }.distinct().take(MAX_EVIDENCE))
    }

    /**
     * Validates one finding: it needs a claim, a known basis, the length and number checks, and
     * resolved evidence. It returns null after recording the first failure.
     */
    private fun finding(
        dimension: String,
        index: Int,
        node: JsonNode,
        issues: MutableList<String>,
        numbers: (String, String) -> Boolean,
        fits: (String, String, Int) -> Boolean,
    ): ReviewFinding? {
        // Used as the prefix of every message for this finding, e.g. "Finding 2 of Design".
        val where = "Finding $index of $dimension"
        val claim = ModelJson.string(node, "claim")?.trim().orEmpty()
        if (claim.isEmpty()) {
            issues.add("$where has no claim.")
            return null
        }
        // Basis is lowercased before the set test, so "Read" passes, and null fails the test. That
        // makes basis!! below non-null.
        val basis = ModelJson.string(node, "basis")?.trim()?.lowercase()
        if (basis !in BASES) {
            issues.add("$where has basis \"$basis\": use measured, read or inferred.")
            return null
        }
        if (!fits(where, claim, MAX_CLAIM)) return null
        if (!numbers(where, claim)) return null

        val requested = ModelJson.strings(node, "evidence")
        val resolved =
            requested.mapNotNull {
                tools.resolve(it) ?: run {
                    issues.add("$where cites \"$it\", which no tool returned: cite a fact id, " +
                        "or commit:<sha>, file:<path>, area:<module>, person:<name> as you were given them.")
                    null
                }
            }
        if (resolved.isEmpty()) {
            issues.add("$where cites nothing that stands: every point needs a commit, a file or a fact.")
            return null
        }
        // A read finding must cite, in the first component of a resolved reference, something in
        // tools.opened. Otherwise the model is told to open it or relabel the finding as inferred.
        if (basis == READ && resolved.none { (ref, _) -> ref in tools.opened }) {
            issues.add("$where says it was read in code but cites no commit or file you opened: " +
                "open one with commit_diff or file_now and cite it, or call the finding inferred.")
            return null
        }
        return ReviewFinding(claim, basis!!, resolved.map { it.second }.distinct().take(MAX_EVIDENCE))
    }

    /**
     * Member extension used by check; it passes the original index, so skipped items do not shift
     * the numbering of later ones.
     */
    private inline fun <T, R> List<T>.mapIndexedNotNull(transform: (Int, T) -> R?): List<R> {
        val out = ArrayList<R>()
        forEachIndexed { index, item -> transform(index, item)?.let(out::add) }
        return out
    }

    /**
     * The kept review: only the checked parts, plus the tool output collected during the session.
     */
    class Written(
        val headline: String?,
        val dimensions: List<ReviewDimension>,
        val limits: List<String>,
        /** What the tools returned on the way, each line led by the tool. */
        val looked: List<String>,
        /** How many of their commits were opened. */
        val commitsRead: Int,
        /** Where the history places them on the ladder, when it can be placed. */
        val level: ReviewLevel?,
    )

    companion object {
        /**
         * Passed to SessionLoop as its purpose; SUBMIT is also compared in write's onStep to leave
         * submission results out of looked.
         */
        const val PURPOSE = "dashboard-review"
        const val SUBMIT = "submit_review"

        const val MEASURED = "measured"
        const val READ = "read"
        const val INFERRED = "inferred"
        /**
         * A finding's basis must be one of these three lowercase words after trimming.
         */
        val BASES = setOf(MEASURED, READ, INFERRED)

        /**
         * Insertion order is kept, so prompts and error messages list the ids in this order. Keys
         * are the accepted ids, and values are the titles stored and shown in messages.
         */
        val TITLES =
            linkedMapOf(
                "strengths" to "Strengths",
                "design" to "Design",
                "maturity" to "Maturity",
                "reliability" to "Reliability",
                "ownership" to "Ownership",
                "style" to "Style and preferences",
                "consistency" to "Consistency",
                "rhythm" to "Working rhythm",
                "team" to "Team",
                "ai" to "AI use",
            )

        /**
         * Only these exact titles, matched case-insensitively, can be stored as a level. The list
         * is also joined into the system prompt and the schema.
         */
        val LADDER =
            listOf(
                "Software Engineer I",
                "Software Engineer II",
                "Senior Software Engineer",
                "Staff Software Engineer",
                "Principal Software Engineer",
            )
        val CONFIDENCES = setOf("low", "medium", "high")

        /**
         * Enforced in check on the dimensions that survive. It also decides whether a review with
         * issues can ever be kept after RETRIES refusals.
         */
        const val MIN_DIMENSIONS = 3

        /**
         * Commits of theirs that must be opened before a review is kept, or all of them when they
         * have fewer.
         */
        const val MIN_READ = 4

        /** Refusals before a review with problems is kept anyway, if it has enough dimensions. */
        const val RETRIES = 2
        /**
         * Caps the evidence kept per finding and per level after de-duplication.
         */
        private const val MAX_EVIDENCE = 6
        private const val MAX_CLAIM = 500
        private const val MAX_SUMMARY = 700
        private const val MAX_LEVEL = 80
        /**
         * Whole numbers below this may appear in text without having been read, so "3 commits"
         * needs no source but "12 commits" does.
         */
        private const val FREE_BELOW = 10

        /**
         * A number is invented when it is not in quoted and is either not a whole number or at
         * least FREE_BELOW. So "2.5" must have been read, while "7" need not.
         */
        private fun checkNumbers(
            issues: ArrayList<String>,
            quoted: Set<String>,
            where: String,
            text: String,
        ): Boolean {
            // Numbers that appear in nothing given; whole numbers below FREE_BELOW pass.
            val invented =
                AuthorDigest.numbersIn(text).filter { number ->
                    number !in quoted && (number.toIntOrNull()?.let { it >= FREE_BELOW } ?: true)
                }
            // All invented numbers in one text go into a single message, and the text fails as a
            // whole.
            if (invented.isNotEmpty())
                issues.add("$where quotes ${invented.joinToString()}, which is in nothing you were given: use only numbers you read, as written.")
            return invented.isEmpty()
        }

        /**
         * Compares String.length to max; a 705-character summary against 700 adds "is 705
         * characters; say it in at most 700."
         */
        private fun checkFits(
            issues: ArrayList<String>,
            where: String,
            text: String,
            max: Int,
        ): Boolean = (text.length <= max).also {
            if (!it) issues.add("$where is ${text.length} characters; say it in at most $max.")
        }

        /**
         * These internal wrappers expose the private checks to other code in the module, with the
         * same arguments and results.
         */
        internal fun numbers(problems: ArrayList<String>, known: Set<String>, where: String, text: String) = checkNumbers(problems, known, where, text)

        internal fun fits(problems: ArrayList<String>, where: String, text: String, max: Int) = checkFits(problems, where, text, max)

        /**
         * Limits passed to SessionLoop for the review session. wallMillis works out to 600,000
         * milliseconds.
         */
        private val BUDGET =
            SessionBudget(
                iterations = 40,
                toolUses = 40,
                // Ten minutes.
                wallMillis = 10 * 60_000L,
                tool = 30_000L,
                truncations = 12,
            )

        /**
         * The tool names named here (commit_diff, file_at, read_file, glob, grep, submit_review)
         * are how the model is told to work, and the ladder titles are interpolated from LADDER.
         * trimIndent removes the common indentation before the prompt is sent.
         */
        private val SYSTEM =
            """
            You review one person's work in a codebase from its Git history and its code, for someone who leads or works with them.
            You are asked to assess: what they are good at, their design level, their maturity as an engineer, bugs and rework,
            the areas they own, their style and preferences, how consistent they are over time, whether the hours they commit at
            show in the work, what they do for the team, how they use AI assistance, and the rung of an engineering ladder
            (${LADDER.joinToString()}) their history is consistent with. You assess, and you prove: a review nobody can check is
            worth nothing.

            How to work:
            1. You are given their facts: totals, areas, files, people (ids M, A, K, F, P), what became of their lines (R) and their
               scores (S), each computed from Git by the app. Start there.
            2. Read the skills for what you assess (design and style need reading-code; rework and bugs, AI use, consistency,
               working hours, team and leveling each have one). A skill tells you how to judge and unlocks the tools to do it. Read all you need in one call.
            3. Read their code, as a coding agent would. Open real commits with commit_diff, several of them, and read the files
               they wrote in full with file_at (at the commit, or today): nothing about design or style can be said from counts.
               Search the folder with glob and grep, and read files with read_file, to see
               the structure around what they changed, the patterns of the codebase they follow or break, and the tests beside
               it. Call reads together when they do not depend on each other.
            4. Place them on the ladder last, from what you found (the leveling skill says how, and when not to).
            5. Submit with submit_review. It is checked, and what fails comes back to you to correct.

            What a finding is:
            - One point, with its basis: measured (a number the app counted: cite the fact ids and commits), read (something you saw
              in code you opened: cite those commits as commit:<sha> and files as file:<path>:<line>), or inferred (a judgement you
              draw from those: say it as a judgement and cite what it is drawn from). A file you read with read_file or file_at counts as
              opened. Levels and maturity are inferred; say so.
            - Every finding cites at least one thing you were really given. Prefer commits: they are what a reader will open.
            - Use only numbers you were given, written as they are. Never write a fact's id in a claim; ids go in evidence.
            - Be specific and fair: name the commit and what it shows. One commit is an incident; a habit needs several.
              Weak evidence (few commits, few lines) is said to be weak. Strengths are found with the same care as faults.
            - Say "they". Describe the work; do not guess at character, effort, hours or motives.

            What you cannot know, you say in limits: why a change was made, what review or pairing shaped it, work outside this
            range or this repository, and any AI use that left no mark in a commit. Leave out a dimension you cannot speak to
            rather than fill it.
          """.trimIndent()
    }
}
