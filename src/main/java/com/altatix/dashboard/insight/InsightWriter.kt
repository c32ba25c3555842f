package com.altatix.dashboard.insight

import com.altatix.ai.AiModels
import com.altatix.ai.ModelJson
import com.altatix.ai.UntrustedData
import com.altatix.client.response.dashboard.Insight
import com.altatix.client.response.dashboard.InsightEvidence
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest

/**
 * Turns an [AuthorDigest] into plain-language insights, grounded in the digest's facts.
 *
 * Nothing the model returns is trusted. An insight whose cites resolve to no fact, that
 * writes a fact id into its text, or that uses a number its facts do not contain is dropped.
 * When no insight survives, the headline goes with them and nothing is returned.
 */
class InsightWriter(private val models: AiModels) {

    /**
     * Ask the model for the digest's insights. Null when the model's answer cannot be
     * read, or when nothing in it survived the checks.
     *
     * @param focus what the person asked us to look at, in their words - null for the
     *   general read.
     */
    suspend fun write(digest: AuthorDigest, focus: String? = null): WrittenInsights? {
        // A reply with no text becomes an empty string, so read alone decides whether anything is
        // returned.
        val reply = models.chat(
            purpose = PURPOSE,
            request = ChatRequest.builder()
                .messages(
                    SystemMessage.from(SYSTEM + "\n\n" + UntrustedData.POLICY),
                    // The person's focus goes ahead of the fenced commits. It shapes what
                    // is looked at; it never relaxes the checks in read.
                    UserMessage.from((focus?.let {
                        "The person asks you to focus on this, in their words: $it\n" +
                            "Every insight should bear on it; the checks below still hold.\n\n"
                    } ?: "") + UntrustedData.fence(digest.text, "commits")),
                )
                .build(),
        ).aiMessage().text().orEmpty()

        return read(reply, digest)
    }

    companion object {
        const val PURPOSE = "dashboard-insights"

        /**
         * The prompt asks for 3 to 6, but only the upper bound is enforced here, so a single
         * surviving insight is still returned.
         */
        const val MAX_INSIGHTS = 6

        /**
         * Limits count characters. An over-long title or detail drops the insight rather than
         * being cut.
         */
        private const val MAX_TITLE = 160
        private const val MAX_DETAIL = 800

        /** Numbers below this may be written in text without appearing in the facts. */
        private const val FREE_BELOW = 10

        /**
         * Must list the same kinds the SYSTEM prompt offers. A kind is trimmed and lowercased
         * before the check, so " Risk" passes.
         */
        val KINDS = setOf("strength", "focus", "risk", "pattern", "suggestion")

        /** A fact id (M, A, K, F or P followed by one or two digits) written into prose. */
        private val ID_IN_TEXT = Regex("""\b[MAKFP]\d{1,2}\b""")

        /** The instructions the model answers under. */
        private const val SYSTEM = """You read facts about one person's commits to a codebase and say what they mean for the codebase. You describe work, you never
judge a person: no praise or blame, no ranking against other people, no guess about effort, skill or hours. Commits and lines
measure activity, not value; what matters is where knowledge sits, what depends on it, and where tests lag.

You are given facts, one per line, each with an id (M a metric, A an area, K a kind of work, F a file, P a person). Answer with
JSON only:
{"headline":"<one sentence: the shape of this person's work in this range>",
 "insights":[{"kind":"strength|focus|risk|pattern|suggestion","title":"<up to 8 words>","detail":"<one or two sentences>","cites":["A1","F2"]}]}
- 3 to 6 insights, the most telling first, each about something different.
- strength: something the codebase gains from this work. focus: where the work concentrates. risk: knowledge only this person
  has, or code many files depend on that only they change. pattern: how the work happens (kinds, rhythm, tests).
  suggestion: one concrete step for the codebase or the team (pair on an area, add tests where code changes without them).
- cites: 1 to 4 ids copied exactly from the facts. An insight that cites none is dropped. Never write an id in a title or a detail.
- Use only numbers that appear in the facts, written as they are. An insight with any other number is dropped.
- Name areas, files and people as the facts name them. Say "they", never guess a gender.
- Plain words. No markup, no links, no lists inside a detail."""

        /**
         * Validate what the model returned. Null when the answer cannot be read or when no
         * insight clears the checks; otherwise the surviving insights, with the headline
         * only if it clears them too.
         */
        fun read(reply: String, digest: AuthorDigest): WrittenInsights? {
            val json = ModelJson.read(reply) ?: return null

            // Filtering runs before the title dedupe and the cap, so a rejected insight never
            // hides a later valid one with the same title, and up to six valid ones are kept in
            // the model's order.
            val insights = ModelJson.array(json, "insights")
                .mapNotNull { node ->
                    val kind = ModelJson.string(node, "kind")?.trim()?.lowercase()
                        ?.takeIf { it in KINDS } ?: return@mapNotNull null

                    val title = ModelJson.string(node, "title")?.trim()
                        ?.takeIf { it.isNotEmpty() && it.length <= MAX_TITLE }
                        ?: return@mapNotNull null
                    val detail = ModelJson.string(node, "detail")?.trim()
                        ?.takeIf { it.isNotEmpty() && it.length <= MAX_DETAIL }
                        ?: return@mapNotNull null

                    // Evidence is resolved only by an id we assigned - see AuthorDigest.
                    val cites = ModelJson.strings(node, "cites")
                        .map { it.uppercase() }.distinct()
                        .mapNotNull { digest.facts[it] }

                    // Cites are uppercased and deduplicated, and ids absent from digest.facts are
                    // dropped, so an insight citing only unknown ids fails here. Title and detail
                    // are joined with a space so an id or number cannot form across the seam.
                    if (cites.isEmpty() || !stands(title + " " + detail, digest)) {
                        return@mapNotNull null
                    }
                    Insight(kind, title, detail, cites)
                }
                .distinctBy { it.title.lowercase() }
                .take(MAX_INSIGHTS)

            // With no insight left, the headline is discarded too.
            if (insights.isEmpty()) return null

            // A headline that fails its checks becomes null while the insights are still returned.
            // Its limit is MAX_DETAIL, not MAX_TITLE.
            val headline = ModelJson.string(json, "headline")?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= MAX_DETAIL && stands(it, digest) }

            return WrittenInsights(headline, insights)
        }

        /**
         * Does the text hold only what the facts back? False when it contains a fact id,
         * or a number that is not among the digest's numbers and not below [FREE_BELOW].
         */
        fun stands(text: String, digest: AuthorDigest): Boolean {
            // Word boundaries make "A1" and "F12" match but not "FA1" or "A123".
            if (ID_IN_TEXT.containsMatchIn(text)) return false
            // For example "3" always passes, while "12" must be among digest.numbers. A token
            // toIntOrNull cannot parse, such as "2.5" or one past Int range, gets no allowance.
            return AuthorDigest.numbersIn(text).all { number ->
                number in digest.numbers || (number.toIntOrNull()?.let { it < FREE_BELOW } == true)
            }
        }
    }
}
