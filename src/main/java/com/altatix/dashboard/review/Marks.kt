/*
 * Classifies commits for review: it names the coding assistant credited in a commit's footer or
 * bot identity, and flags fix-like, revert and vague subjects. Assistants are tested in list
 * order, and the first match wins.
 */
package com.altatix.dashboard.review

import com.altatix.git.GitCommit

/** Multi-agent attribution: which assistant (if any) authored a commit. */
object Marks {

    /**
     * Holds two patterns: one for co-authored-by lines, and one for "generated" lines and bot
     * identities. Both are matched against lowercased text.
     */
    private class Assistant(
        val name: String,
        val coAuthor: Regex,
        val words: Regex,
    )

    /**
     * Order matters, because assistant returns the first matching entry; a footer crediting both
     * Claude and Copilot yields Claude.
     */
    private val ASSISTANTS = listOf(
        Assistant("Claude", Regex("anthropic\\.com|claude code"), Regex("\\bclaude\\b")),
        Assistant("Copilot", Regex("\\bcopilot\\b"), Regex("\\bcopilot\\b")),
        Assistant("Cursor", Regex("cursor\\.com|cursoragent|cursor\\.sh"), Regex("\\bcursor\\b")),
        Assistant("Codex", Regex("openai\\.com|\\bcodex\\b|chatgpt"), Regex("\\bcodex\\b|chatgpt|openai")),
        Assistant(
            "Gemini",
            Regex("gemini-code-assist|\\bjules\\b.*google|google-labs-jules"),
            Regex("\\bgemini\\b|\\bjules\\b"),
        ),
        Assistant("Aider", Regex("aider\\.chat|^co-authored-by: aider\\b"), Regex("\\baider\\b")),
        Assistant("Devin", Regex("devin-ai-integration|\\bdevin\\b.*cognition"), Regex("\\bdevin\\b")),
        Assistant("Windsurf", Regex("windsurf|codeium"), Regex("windsurf|codeium")),
        Assistant("Amazon Q", Regex("amazon q|codewhisperer"), Regex("amazon q|codewhisperer")),
        Assistant("Cody", Regex("sourcegraph.*cody|cody@sourcegraph"), Regex("\\bcody\\b")),
    )

    /** Who assisted: the name, or null when it looks human. */
    fun assistant(commit: GitCommit): String? {
        /**
         * Lowercasing here is why every pattern is written in lowercase without IGNORE_CASE.
         */
        val footer = commit.footer.map { it.lowercase() }
        val coAuthors = footer.filter { it.startsWith("co-authored-by:") }
        val generated = footer.filter { "generated" in it }
        /**
         * Author and email count only when they contain "[bot]"; for example, "copilot[bot]"
         * matches Copilot's words.
         */
        val who = "${commit.author} ${commit.email}".lowercase()
        return ASSISTANTS.firstOrNull { a ->
            coAuthors.any { a.coAuthor.containsMatchIn(it) } ||
                generated.any { a.words.containsMatchIn(it) } ||
                (who.contains("[bot]") && a.words.containsMatchIn(who))
        }?.name
    }

    /**
     * Matches whole words anywhere in the subject, ignoring case, so "Fixed crash" and "hotfix"
     * count but "prefix" does not.
     */
    private val FIX = Regex("\\b(fix(e[sd])?|bug(fix)?|hotfix|regression|revert(s|ed)?)\\b", RegexOption.IGNORE_CASE)
    private val VAGUE = Regex("^(wip|tmp|temp|misc|stuff)\\b|\\bcont\\.?$", RegexOption.IGNORE_CASE)
    /**
     * Case-sensitive and anchored, so only an exact 'Revert "..."' subject yields the quoted text.
     */
    private val REVERT = Regex("^Revert \"(.+)\"\\s*$")

    fun fix(commit: GitCommit): Boolean = FIX.containsMatchIn(commit.subject)

    /** The reverted subject, or null. */
    fun reverts(commit: GitCommit): String? =
        REVERT.find(commit.subject.trim())?.groupValues?.get(1)

    /** A subject long enough and specific enough to actually tell reviewers what changed. */
    fun telling(subject: String): Boolean {
        // Trailing dots and exclamation marks are dropped before the words are counted.
        val s = subject.trim().trimEnd('.', '!')
        val words = s.split(Regex("\\s+")).filter { it.isNotEmpty() }
        // The vague check keeps trailing dots, so "foo bar cont." still matches; "wip: add login"
        // has three words but fails.
        return words.size >= 3 && !VAGUE.containsMatchIn(subject.trim().trimEnd('!'))
    }
}
