/*
 * Builds three read-only tools for a model session over a folder: glob lists matching paths, grep
 * finds lines by regular expression, and read_file pages through one file with line numbers. Every
 * call asks files for the current list and read for the text. read may give null for a file it
 * will not serve, and partial decides whether an answer notes that the list was cut. Bad input
 * becomes a SessionRefusal worded so the model can correct itself. Each file read_file serves is
 * passed to onRead. Answer sizes are capped by the companion's limits.
 */
package com.altatix.ai.session

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.PathMatcher
import java.util.regex.PatternSyntaxException
import tools.jackson.databind.JsonNode

/** `glob`, `grep` and `read_file` over the folder's [files] and their [read]er. */
class FileTools(
    private val files: suspend () -> List<String>,
    private val read: suspend (String) -> String?,
    private val onRead: (String, String) -> Unit,
    private val partial: suspend () -> Boolean,
) {
    /**
     * All three tools are marked batchable and cacheable. The session loop may therefore run them
     * together and answer a repeated call with the same arguments from its cache.
     */
    fun all(): List<SessionTool> = listOf(
        tool(
            "glob",
            "Lists the folder's files whose path matches a glob `pattern` (`src/**/*.kt`; a pattern without " +
                "`/` matches file names anywhere), one path a line, at most $GLOB_LIMIT.",
            schema("pattern" to "The glob, e.g. **/*Test.kt or build.gradle.kts.", required = listOf("pattern")),
        ) { args -> glob(args) },
        tool(
            "grep",
            "Searches the folder's text files for a regular expression `pattern`, optionally only in files " +
                "matching the glob `glob`; answers `path:line: text`, at most $GREP_LIMIT matches.",
            schema(
                "pattern" to "A Java regular expression, matched against each line.",
                "glob" to "Only files whose path matches this glob.",
                required = listOf("pattern"),
            ),
        ) { args -> grep(args) },
        tool(
            "read_file",
            "A file of the folder as it is now, $PAGE lines a call, each led by its number; `from` is the " +
                "first line (default 1).",
            schema(
                "path" to "The file's path, as glob and grep give it.",
                "from" to "The first line to read, from 1.",
                required = listOf("path"),
            ),
        ) { args -> readFile(args) },
    )

    private suspend fun glob(args: JsonNode): String {
        // The count covers every match, but at most GLOB_LIMIT paths are listed. Example: 250
        // matches lists 200 and says 50 more are not shown.
        val pattern = ToolArgs.required(args, "pattern")
        val matcher = matcher(pattern)
        val found = files().filter { matches(matcher, pattern, it) }
        return buildString {
            append("${found.size} files match $pattern")
            if (partial()) append(" (the file list was cut)")
            found.take(GLOB_LIMIT).forEach { append('\n').append(it) }
            if (found.size > GLOB_LIMIT) append("\n${found.size - GLOB_LIMIT} more are not shown: narrow the pattern.")
        }
    }

    private suspend fun grep(args: JsonNode): String {
        val pattern = ToolArgs.required(args, "pattern")
        // An invalid pattern becomes a refusal that quotes the syntax error, so the model sees why
        // the call failed.
        val regex = try {
            Regex(pattern)
        } catch (e: PatternSyntaxException) {
            throw SessionRefusal("$pattern is not a regular expression: ${e.description}.")
        }
        val only = ToolArgs.text(args, "glob")
        // With no glob, every listed file is searched. With one, the same rule as the glob tool
        // applies, including the name-only match for patterns with no slash.
        val matcher = only?.let { matcher(it) }
        val searched = files().filter { matcher == null || matches(matcher, only, it) }
        val hits = ArrayList<String>()
        var more = false
        var inFiles = 0
        search@ for (path in searched) {
            // Files that read gives null for are skipped, and so is any text holding a NUL
            // character, which is treated as not text.
            val text = read(path)?.takeIf { '\u0000' !in it } ?: continue
            var counted = false
            for ((index, line) in text.lineSequence().withIndex()) {
                if (!regex.containsMatchIn(line)) continue
                // The limit is checked before a hit is added, so finding the 101st match sets more
                // and stops the whole search, not just this file. The file holding that match may
                // go uncounted, hence "at least" in the answer.
                if (hits.size == GREP_LIMIT) {
                    more = true
                    break@search
                }
                // A file is counted once, at its first shown hit.
                if (!counted) {
                    inFiles++
                    counted = true
                }
                // index is zero-based, so one is added. The line is trimmed and cut to LINE_LIMIT
                // characters so one long line cannot fill the answer.
                hits += "$path:${index + 1}: ${line.trim().take(LINE_LIMIT)}"
            }
        }
        return buildString {
            // Example: 100 shown hits with a 101st found reads "More than 100 matches of X in at
            // least N files".
            append(if (more) "More than $GREP_LIMIT" else "${hits.size}")
            append(" matches of $pattern in ${if (more) "at least " else ""}$inFiles files")
            only?.let { append(" matching $it") }
            if (partial()) append(" (the file list was cut)")
            hits.forEach { append('\n').append(it) }
            if (more) append("\nOnly the first $GREP_LIMIT are shown: narrow the pattern or the glob.")
        }
    }

    private suspend fun readFile(args: JsonNode): String {
        // A leading slash is dropped, so /src/A.kt names the listed src/A.kt. Only paths that
        // files gives back are read.
        val path = ToolArgs.required(args, "path").trimStart('/')
        if (path !in files()) throw SessionRefusal("$path is not a file of the folder. Find files with glob.")
        val text = read(path) ?: throw SessionRefusal("$path cannot be read (not text, or too large).")
        // onRead gets the whole text before any paging, and it is called even for an empty file.
        onRead(path, text)
        // A trailing newline leaves an empty last element, which is dropped. Example: a\nb\n
        // counts as 2 lines, not 3.
        val all = text.lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
        if (text.isEmpty()) return "$path is empty."
        val from = (ToolArgs.int(args, "from") ?: 1).coerceIn(1, all.size)
        val to = minOf(all.size, from + PAGE - 1)
        return buildString {
            append("$path (lines $from-$to of ${all.size})")
            for (n in from..to) append('\n').append(n).append("  ").append(all[n - 1])
            append('\n').append(
                if (to < all.size) "Read on with from=${to + 1}." else "That is the end of the file.",
            )
        }
    }

    /**
     * Patterns use the default file system's glob syntax. A syntax error becomes a refusal.
     */
    private fun matcher(pattern: String): PathMatcher = try {
        FileSystems.getDefault().getPathMatcher("glob:$pattern")
    } catch (e: PatternSyntaxException) {
        throw SessionRefusal("$pattern is not a glob: ${e.description}.")
    }

    /** Whether [path] matches; a pattern without `/` also matches the file's name. */
    private fun matches(matcher: PathMatcher, pattern: String, path: String): Boolean {
        // A path the default file system cannot parse simply does not match.
        val asPath = try {
            Path.of(path)
        } catch (e: Exception) {
            return false
        }
        return matcher.matches(asPath) || ('/' !in pattern && asPath.fileName?.let(matcher::matches) == true)
    }

    /**
     * Every property is declared as a string, including read_file's from. ToolArgs.int accepts a
     * string of digits for it.
     */
    private fun schema(vararg properties: Pair<String, String>, required: List<String>): JsonObjectSchema =
        JsonObjectSchema.builder()
            .apply { properties.forEach { (name, description) -> addStringProperty(name, description) } }
            .required(required)
            .build()

    /**
     * None of these tools is marked as acting, writing or ending the session, so the loop may
     * batch them with other non-writing calls.
     */
    private fun tool(
        name: String,
        description: String,
        parameters: JsonObjectSchema,
        run: suspend (JsonNode) -> String,
    ) = SessionTool(name, description, parameters, acts = false, batchable = true, cacheable = true, ends = false, run = run)

    /**
     * GLOB_LIMIT caps listed paths, GREP_LIMIT caps matches shown, LINE_LIMIT caps the characters
     * of a matched line, and PAGE caps the lines per read.
     */
    private companion object {
        const val GLOB_LIMIT = 200
        const val GREP_LIMIT = 100
        const val LINE_LIMIT = 200
        const val PAGE = 200
    }
}
