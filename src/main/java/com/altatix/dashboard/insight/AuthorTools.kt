/*
 * Builds the evidence an agent gets when it reviews one author: a digest of their figures, rework
 * and score lines, descriptions of what a chat attached, and tools that show commit diffs and
 * files. Each step that shows something also records it. `cited` holds footnote targets under keys
 * such as "R1", "S2", "commit:<sha>", "file:<path>", "person:<lowercased name>" and
 * "area:<lowercased label>". `named` holds evidence by label, and `opened` holds the commits and
 * files whose content was shown. `resolve` only looks things up in `cited`, so a reference
 * resolves only after some earlier call cited it. The companion holds the page sizes and the
 * unified-diff renderer.
 */
package com.altatix.dashboard.insight

import com.altatix.ai.session.FileTools
import com.altatix.ai.session.SessionRefusal
import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SessionTool
import com.altatix.ai.session.SkillFiles
import com.altatix.ai.session.ToolArgs
import com.altatix.client.request.ChatAbout
import com.altatix.client.response.dashboard.InsightEvidence
import com.altatix.client.response.dashboard.Person
import com.altatix.client.response.dashboard.ReviewEvidence
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Places
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.author.Collaborators
import com.altatix.dashboard.author.Footprint
import com.altatix.dashboard.author.Impact
import com.altatix.dashboard.author.Rhythm
import com.altatix.dashboard.author.Summary
import com.altatix.dashboard.author.WorkKinds
import com.altatix.dashboard.review.Rework
import com.altatix.dashboard.review.Scores
import com.altatix.git.GitCommit
import com.altatix.git.GitRemoval
import com.altatix.git.GitRepository
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import tools.jackson.databind.JsonNode

/**
 * Tools an agent uses to review one author's work: their figures, their
 * commits' diffs and the codebase's files, keeping what it cited ([cited]),
 * named ([named]), opened ([opened]) and was given to read ([read]).
 */
class AuthorTools(
    val counted: Counted,
    val map: CodeMap,
    val about: Person,
    internal val rework: Rework?,
    internal val lineage: Map<String, List<GitRemoval>?>,
    internal val scores: Scores?,
    internal val code: suspend (sha: String?, path: String) -> String?,
    internal val files: suspend () -> List<String> = { emptyList() },
    internal val disk: suspend (path: String) -> String? = { null },
    internal val partial: suspend () -> Boolean = { false },
) {
    // Built once from the code map; `area` and the attached-area branch use it to turn a changed
    // path into a module and a module into its display label.
    internal val places = Places.of(map)

    /** Evidence named so far, by label and, for files, by path too. */
    val named = ConcurrentHashMap<String, InsightEvidence>()

    /**
     * What this conversation may footnote, by reference: the digest's facts,
     * the measures, and the commits, files, areas and people it opened.
     */
    val cited = ConcurrentHashMap<String, ReviewEvidence>()

    /** What the tools opened, as "commit:<sha>" and "file:<path>" entries. */
    val opened: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Texts handed to the agent to read, added by `given` and by `attached`; a copy-on-write list
    // lets concurrent tool calls append while another thread iterates over a snapshot.
    val read = CopyOnWriteArrayList<String>()

    // Counts only the "commit:" entries. `commit_diff` adds one only when it shows a file's diff,
    // and `file_at` adds one only when it is given a sha; listing a commit's files adds none.
    val commitsOpened: Int get() = opened.count { it.startsWith("commit:") }

    // Cache for `listed()`: null until the first call fetches `files()`, then the fetched list,
    // even when that list is empty.
    internal var listed: List<String>? = null

    /**
     * The person's digest. Its facts are named, and cited too only when the
     * person is who the page is about.
     */
    fun digest(person: Person): AuthorDigest {
        // Every section of the digest is computed from this one view of the counted data for the
        // person, and the team size is passed alongside.
        val authored = Authored(counted, person)
        val digest = AuthorDigest.of(
            Summary.of(authored),
            Rhythm.of(authored),
            Footprint.of(authored, map),
            WorkKinds.of(authored, map),
            Impact.of(authored, map),
            Collaborators.of(authored, map),
            counted.people.size,
        )
        // Facts about the page's own person go into `cited` under their digest id, overwriting any
        // earlier entry there. Facts about anyone else are only named, so footnotes to them do not
        // resolve.
        for ((id, evidence) in digest.facts) {
            if (person.id == about.id) fact(id, evidence)
            name(evidence)
        }
        return digest
    }

    /**
     * Rework figures and scores for [person], one line each, cited by its id
     * (R1…, S1…). Empty when there is no rework data.
     */
    fun measures(person: Person): String {
        // Without rework data the whole text is empty, and nothing is cited: no R ids, and no S
        // ids even when scores exist.
        val facts = rework ?: return ""
        val authored = Authored(counted, person)
        val r = facts.of(authored)
        val lines = mutableListOf<String>()
        // The local `metric` increments `n` before using it, so the ids follow call order: the
        // eight calls below give R1 ("Written") through R8 ("Tracing").
        var n = 0
        fun metric(label: String, value: String) {
            // Plain assignment, not putIfAbsent: calling `measures` for a second person replaces
            // the R entries with that person's values.
            cited["R${++n}"] = ReviewEvidence("metric", label, value = value)
            lines += "R$n | $label | $value"
        }
        // The header line carries no id and is not cited.
        lines += "Rework (lines they wrote in the range, and what became of them in it)"
        metric("Written", "${r.linesWritten} lines")
        metric("Rewritten", "${r.reworked} of them (${r.share}%); everyone: ${r.teamShare}%")
        metric("By whom", "${r.bySelf} by themselves, ${r.byOthers} by others")
        metric("How soon", "${r.within7} within 7 days, ${r.within30} within 30 days")
        metric("Fixes", "${r.fixed} of their lines were later changed by commits labelled as fixes; " +
            "${r.fixCommits} of their commits are fixes; ${r.reverted} were reverted")
        metric("For others", "they rewrote ${r.reworksOthers} lines of other people, ${r.fixesOthers} of them in fixes")
        // When no commit mentions an assistant, a fixed sentence is shown. Otherwise the
        // comparison clauses appear only when `aiRework` or `aiTested` is non-null, and a missing
        // figure for their other commits is shown as 0.
        metric(
            "AI-assisted",
            if (r.aiCommits == 0) "no commit of theirs says an assistant helped write it " +
                "(which does not say none did)"
            else "${r.aiCommits} of their ${authored.commits.size} commits (${r.aiShare}%) say an " +
                "assistant helped: ${r.tools.joinToString()}" +
                (r.aiRework?.let { "; $it% of those commits' lines were rewritten, against " +
                    "${r.otherRework ?: 0}% of their other commits'" } ?: "") +
                (r.aiTested?.let { "; $it% of those that change code change a test, against " +
                    "${r.otherTested ?: 0}% of the others" } ?: ""),
        )
        metric("Tracing", "${r.traced} commits of the range were traced, ${r.skipped} bulk commits were not")
        // The scores section is skipped whole when there are no scores or when `of` returns null
        // for this person.
        scores?.of(authored)?.let { scored ->
            lines += ""
            lines += "Scores (1 to 100, computed by formula; id | score | value | its inputs)"
            // With no scores, the note is shown, or an empty line if there is no note either.
            if (scored.scores.isEmpty()) lines += scored.note ?: ""
            scored.scores.forEachIndexed { index, score ->
                val id = "S${index + 1}"
                val value = score.score?.let { "$it of 100" } ?: "not scored"
                cited[id] = ReviewEvidence("metric", score.title, value = value)
                val team = score.teamMedian?.let { " (the team's median: $it)" } ?: ""
                lines += "$id | ${score.title} | $value$team | ${score.why}"
            }
            scored.overall?.let {
                lines += "Overall: $it of 100, the mean of the scores given."
            }
        }
        return lines.joinToString("\n")
    }

    /** Cites a digest fact under [id]. */
    internal fun fact(id: String, fact: InsightEvidence) {
        // The fact's `stat` becomes the cited value, and its kind, label and detail are carried
        // over unchanged.
        cited[id] = ReviewEvidence(fact.kind, fact.label, fact.detail, value = fact.stat)
    }

    // Metrics are never named. The first evidence under a label is kept, so of two files called
    // "A.kt" the first keeps that key, and a file is also indexed under its full path (its detail)
    // so either form finds it.
    internal fun name(evidence: InsightEvidence) {
        if (evidence.kind == "metric") return
        named.putIfAbsent(evidence.label, evidence)
        if (evidence.kind == "file") {
            evidence.detail?.let { named.putIfAbsent(it, evidence) }
        }
    }

    // The text is recorded as read and is not cited or named.
    fun given(text: String) {
        read += text
    }

    /** Names and cites a file, labelled by its file name. */
    internal fun file(path: String) {
        // For "src/app/Main.kt" the label is "Main.kt" and the detail is the full path. The cited
        // key uses the full path, so two files with the same name stay separate there, and the
        // first citation is kept.
        name(InsightEvidence("file", path.substringAfterLast('/'), path))
        cited.putIfAbsent("file:$path", ReviewEvidence("file", path.substringAfterLast('/'), path))
    }

    /** Names and cites an area by its label. */
    internal fun area(module: String) {
        // An empty module name becomes a null detail. The cited key is the lowercased label, which
        // is the form the `resolve` area branch looks up.
        val label = places.moduleLabel(module)
        name(InsightEvidence("area", label, module.takeIf { it.isNotEmpty() }))
        cited.putIfAbsent("area:${places.moduleLabel(module).lowercase()}",
            ReviewEvidence("area", places.moduleLabel(module), module.takeIf { it.isNotEmpty() }))
    }

    /** Names and cites a person by their name. */
    internal fun person(id: String) {
        // The cited key is the lowercased display name, so two ids that show the same name share
        // one cited entry, and the first one is kept.
        val who = counted.authors.name(id)
        name(InsightEvidence("person", who, id))
        cited.putIfAbsent("person:${who.lowercase()}", ReviewEvidence("person", who, id))
    }

    /** Cites a commit; returns its short sha. */
    internal fun commit(commit: GitCommit): String {
        // The first parent is stored with the commit (null for a root commit), and only the first
        // citation of a sha is kept; the caller gets the first SHA (8) characters.
        cited.putIfAbsent("commit:${commit.sha}",
            ReviewEvidence("commit", commit.subject, commit.sha, commit.parents.firstOrNull()))
        return commit.sha.take(SHA)
    }

    /**
     * Describes what the chat attached (commits, areas, files, scores),
     * citing what it shows, and keeps the text as read.
     */
    fun attached(attached: List<ChatAbout>): String {
        // Attachments are de-duplicated by the raw kind and id before trimming and capped at
        // MAX_ATTACHED (8). The descriptions are joined by blank lines, and the whole text is
        // added to `read` once when it is not empty.
        return attached.distinctBy { it.kind to it.id }.take(MAX_ATTACHED).joinToString("\n\n") { item ->
            val id = item.id.trim()
            // The kind is matched trimmed and lowercased, but an unknown kind is echoed back as
            // given.
            when (item.kind.trim().lowercase()) {
                "commit" -> {
                    // An id shorter than MIN_SHA (6) never matches. Otherwise the lowercased id is
                    // used as a prefix over this range's commits.
                    val matches = if (id.length < MIN_SHA) emptyList()
                    else counted.commits.filter { it.sha.startsWith(id.lowercase()) }
                    // A prefix that fits two commits is reported the same way as one that fits
                    // none.
                    val commit = matches.singleOrNull()
                    if (commit == null) "Attached commit \"$id\": no single commit of this range."
                    else {
                        val sha = commit(commit)
                        // The author's name goes through their key, the same way the tools name
                        // authors.
                        val who = counted.authors.name(counted.authors.key(commit))
                        "Attached commit $sha by $who on ${counted.day(commit.time)}: ${commit.subject} | " +
                            "${commit.added} added, ${commit.removed} removed\n" +
                            commit.files.sortedByDescending { it.added + it.removed }.take(FILES).joinToString("\n") { f ->
                                file(f.pathNow)
                                "- ${f.path} | ${f.status} | ${f.added} added, ${f.removed} removed"
                            } +
                            if (commit.files.size > FILES)
                                "\n${commit.files.size - FILES} more files are not listed: commit_diff lists them all." else ""
                    }
                }
                "area" -> {
                    // Slashes are trimmed so "core/" and "/core" match the module that
                    // `places.module` gives for each changed file's current path.
                    val module = id.trim('/')
                    val commits = counted.commits.filter { commit ->
                        commit.files.any { places.module(it.pathNow) == module }
                    }
                    // Nothing is cited for an area nobody changed.
                    if (commits.isEmpty()) "Attached area \"$id\": nobody changed it in this range."
                    else {
                        area(module)
                        // Per-author commit counts, most first. Only the top 20 are listed and
                        // cited, while the header counts every author.
                        val by = commits.groupingBy { counted.authors.key(it) }.eachCount()
                            .entries.sortedByDescending { it.value }
                        "Attached area ${places.moduleLabel(module)}: ${commits.size} commits by ${by.size} " +
                            "people in this range.\n" +
                            by.take(20).joinToString("\n") { (key, count) ->
                                person(key)
                                "- ${counted.authors.name(key)} | $count commits"
                            }
                    }
                }
                "file" -> {
                    // The file must match a changed file's current path exactly; unlike the tools,
                    // no path suffix is accepted.
                    val commits = counted.commits.filter { commit ->
                        commit.files.any { it.pathNow == id }
                    }
                    // Nothing is cited for a file nobody changed.
                    if (commits.isEmpty()) "Attached file \"$id\": nobody changed it in this range."
                    else {
                        file(id)
                        // The date shown is that of the first matching commit in `counted.commits`
                        // order, and every author of the file is listed and cited.
                        val by = commits.groupingBy { counted.authors.key(it) }.eachCount()
                            .entries.sortedByDescending { it.value }
                        "Attached file $id: ${commits.size} commits by ${by.size} people in this range, " +
                            "the last on ${counted.day(commits.first().time)}.\n" +
                            by.joinToString("\n") { (key, count) ->
                                person(key)
                                "- ${counted.authors.name(key)} | $count commits"
                            }
                    }
                }
                "score" -> {
                    // The score with how it is computed and its evidence, not just its number.
                    val scored = scores?.of(Authored(counted, about))
                    // Scores are always computed for the page's person, whoever else the chat
                    // discusses, and the attached id is compared lowercased.
                    val score = scored?.scores?.firstOrNull { it.id == id.lowercase() }
                    // The scores' note, when present, is added in parentheses to explain why there
                    // is no score.
                    if (score == null) "Attached score \"$id\": not scored for ${about.name} in this range" +
                        (scored?.note?.let { " ($it)" } ?: "") + "."
                    else buildString {
                        // `append` returns the builder, so `apply` chains the median, the formula
                        // and the evidence header onto the first line.
                        append("Attached score: ${score.title} of ${about.name}: " +
                            (score.score?.let { "$it of 100" } ?: "not scored")).apply {
                            score.teamMedian?.let { append(" (the team's median: $it)") }
                            append(".").appendLine()
                            append("How it is computed here: ${score.why}").appendLine()
                            if (score.evidence.isNotEmpty())
                                // The evidence header appears only when there is evidence to list.
                                append("What the page shows for it:").appendLine()
                        }
                        // Each evidence item is cited by its type, and the cited form becomes the
                        // reference. A commit counts only if it is in this range; otherwise the
                        // reference falls back to the label. An area always gets "area <label>",
                        // even without a target.
                        score.evidence.forEach { evidence ->
                            val ref = when (evidence.type) {
                                "commit" -> evidence.target?.let { sha ->
                                    counted.commits.firstOrNull { it.sha == sha }?.let { "commit ${commit(it)}" }
                                }
                                "person" -> evidence.target?.let { person(it); "person ${evidence.label}" }
                                "area" -> { evidence.target?.let { area(it) }; "area ${evidence.label}" }
                                "file" -> evidence.target?.let { file(it); "file $it" }
                                else -> null
                            } ?: evidence.label
                            // The evidence's value, when present, follows in parentheses, and the
                            // final newline is trimmed after the loop.
                            append("- $ref: ${evidence.label}" +
                                (evidence.value?.let { " ($it)" } ?: "")).appendLine()
                        }
                    }.trimEnd()
                }
                else -> "Attached \"${item.kind}\" is not something this conversation knows."
            }
        }.also { body -> if (body.isNotEmpty()) read += body }
    }

    /** Resolves a footnote reference to what it points at, in the page's terms. */
    fun resolve(reference: String): Pair<String, ReviewEvidence>? {
        // Ids such as "r3" or "s1" are first tried uppercased against `cited`, so "r3" finds "R3"
        // and digest fact ids are found the same way.
        val asked = reference.trim()
        cited[asked.uppercase()]?.let { return asked.uppercase() to it }
        // Without a colon both parts are empty, so a reference that is not a known id returns null
        // at the next check.
        val kind = asked.substringBefore(':', "").lowercase()
        val rest = asked.substringAfter(':', "").trim()
        if (rest.isEmpty()) return null
        return when (kind) {
            "commit" -> {
                // A manuscript may give a short id; the registry has the full sha.
                val matches = cited.entries.filter { it.key.startsWith("commit:${rest.lowercase()}") }
                matches.singleOrNull()?.let { it.key to it.value }
            }
            "file" -> {
                val line = rest.substringAfterLast(':', "").toIntOrNull()
                val path = if (line != null) rest.substringBeforeLast(':') else rest
                cited["file:$path"]?.let {
                    val evidence = if (line != null) it.copy(line = line) else it
                    "file:$path" to evidence
                }
            }
            "person", "area" -> cited["$kind:${rest.lowercase()}"]?.let { "$kind:${rest.lowercase()}" to it }
            else -> null
        }
    }

    // No author argument means the page's person. An id or name that `counted.person` knows is
    // taken only if it has commits; otherwise the first person whose name matches ignoring case is
    // taken, and that fallback does not check commits.
    internal fun who(args: JsonNode): Authored {
        val asked = ToolArgs.text(args, "author") ?: return Authored(counted, about)
        val person = counted.person(asked)
            ?.takeIf { it.commits > 0 }
            ?: counted.people.firstOrNull { it.name.equals(asked, ignoreCase = true) }
            ?: throw SessionRefusal("No one called $asked committed in this range. Find people with the people tool.")
        return Authored(counted, person)
    }

    // The sha is lowercased and must be at least MIN_SHA (6) characters and prefix exactly one
    // commit of the range; two matches give "2 commits start with …".
    internal fun found(args: JsonNode): GitCommit {
        val asked = ToolArgs.required(args, "sha").lowercase()
        if (asked.length < MIN_SHA) throw SessionRefusal("Give at least $MIN_SHA characters of the sha.")
        val matches = counted.commits.filter { it.sha.startsWith(asked) }
        return matches.singleOrNull()
            ?: throw SessionRefusal(
                if (matches.isEmpty()) "No commit of this range starts with $asked. The commits tool lists them."
                else "${matches.size} commits start with $asked: give more of the sha."
            )
    }

    // The first call fetches and caches the list, and later calls reuse it, even when it is empty.
    internal suspend fun listed(): List<String> = listed ?: files().also { listed = it }

    /** The commit tools, then the file tools, which mark a file opened when they read it. */
    fun code(): List<SessionTool> {
        // Each file tool is given a callback that adds "file:<path>" to `opened` and cites the
        // file. Every other attribute of each file tool is copied, and only its `run` is replaced
        // by a `MarkingTool` over it.
        val own = commits()
        val mapped = FileTools({ listed() }, disk, { path, _ -> opened += "file:$path"; file(path) }, partial)
            .all()
            .map { tool ->
                SessionTool(
                    tool.name, tool.description, tool.parameters, tool.acts, tool.batchable, tool.cacheable, tool.ends,
                    run = MarkingTool(tool, this),
                )
            }

        // The commit tools come first in the returned list.
        return own + mapped
    }

    /** commit_diff and file_at. */
    internal fun commits(): List<SessionTool> = listOf(
        tool("commit_diff", "A commit's changes. With `sha` alone: its files with their lines. " +
            "With `file` too (a path of the commit, or the end of one): that file's diff, a page at a time.",
            "sha", "file", "page") { args ->
            val commit = found(args)
            // The commit is cited on every call, but it enters `opened` only when a file's diff is
            // shown.
            val sha = commit(commit)
            // An exact path wins; otherwise the name must match after a slash, so "B.kt" matches
            // "src/B.kt" but not "src/AB.kt". Two suffix matches give a refusal asking for a
            // longer path.
            val asked = ToolArgs.text(args, "file")?.trim('/')
            if (asked == null) {
                "$sha by ${counted.authors.name(counted.authors.key(commit))} on ${counted.day(commit.time)}: " +
                    commit.subject + "\n" +
                    paged("files", commit.files.sortedByDescending { it.added + it.removed }, args, "It changed no file.", size = FILES) { f ->
                        file(f.pathNow)
                        "${f.path} | ${f.status} | ${f.added} added, ${f.removed} removed" +
                            if (f.binary) " | not text" else ""
                    }
            } else {
                val exact = commit.files.filter { it.path == asked }
                val candidates = exact.ifEmpty {
                    commit.files.filter { it.path.endsWith("/$asked") }
                }
                val change = candidates.singleOrNull()
                    ?: throw SessionRefusal(if (candidates.isEmpty())
                        "$sha changed no file ending in $asked. Call commit_diff with the sha alone to list its files."
                    else "${candidates.size} files of $sha end in $asked: give a longer path.")
                if (change.binary) throw SessionRefusal("${change.path} is not text.")
                // An added file has no earlier text. Otherwise the first parent's version is read
                // under the old path when the file was renamed. A missing parent or an unreadable
                // earlier version is treated as empty, whereas an unreadable new version is
                // refused.
                val before = if (change.status == "added") ""
                else commit.parents.firstOrNull()?.let { code(it, change.oldPath ?: change.path) } ?: ""
                val after = if (change.status == "deleted") ""
                else code(commit.sha, change.path)
                    ?: throw SessionRefusal("${change.path} cannot be read at $sha (too large, or not text).")
                // The diff is paged by `lines`, DIFF_LINES (400) lines a page, using the same
                // `page` argument.
                val diff = unified(before, after)
                // The current path is recorded and cited, while the heading shows the path as it
                // was in the commit.
                opened += "commit:${commit.sha}"
                opened += "file:${change.pathNow}"
                file(change.pathNow)
                lines("${change.path} in $sha (${change.status}): diff", diff, args)
            }
        },
        tool("file_at", "A whole file, by lines: as it is today, or as it was at a commit (`sha`) to see what " +
            "they wrote in full. `path` is the file or the end of it; `from` the first line (default 1); " +
            "up to $WINDOW lines a call, and it says where to go on.", "path", "sha", "from") { args ->
            val asked = ToolArgs.required(args, "path").trim('/')
            // With a sha, `found` reads the same argument, so its refusals (too short, none,
            // several) reach the agent unchanged.
            val shaArg = ToolArgs.text(args, "sha")
            val at = shaArg?.let { found(args) }
            // With a commit, its changed paths are searched along with the codebase's, so a file
            // that no longer exists can still be opened at that commit.
            val known = (at?.files?.map { it.pathNow } ?: emptyList<String>()).let { own ->
                if (at != null) own + map.files.keys else map.files.keys
            }
            val exact = known.filter { it == asked }.distinct()
            // On ambiguity, up to CANDIDATES (5) matching paths are shown to help pick a longer
            // one.
            val matches = exact.ifEmpty { known.filter { it.endsWith("/$asked") }.distinct() }
            val path = matches.singleOrNull()
                ?: throw SessionRefusal(if (matches.isEmpty())
                    "No file ending in $asked is in the codebase${at?.let { " or in ${it.sha.take(SHA)}" } ?: ""}."
                else "${matches.size} files end in $asked: ${matches.take(CANDIDATES).joinToString(", ")}. Give a longer path.")
            val where = at?.let { " at ${it.sha.take(SHA)}" } ?: ""
            // Without a sha the first argument is null.
            val text = code(at?.sha, path)
                ?: throw SessionRefusal("$path cannot be read$where (not there, too large, or not text).")
            // A trailing newline leaves an empty last element, which is dropped: "a\nb\n" gives 2
            // lines, not 3. An empty text stays as one empty line.
            val all = text.lines().let { if (it.size > 1 && it.last().isEmpty()) it.dropLast(1) else it }
            val from = (ToolArgs.int(args, "from") ?: 1).coerceIn(1, all.size.coerceAtLeast(1))
            val to = minOf(all.size, from + WINDOW - 1)
            opened += "file:$path"
            // Reading at a commit also opens and cites that commit.
            if (at != null) {
                opened += "commit:${at.sha}"
                commit(at)
            }
            file(path)
            val whenText = at?.let { " at ${it.sha.take(SHA)}" } ?: " today"
            "$path$whenText: lines $from to $to of ${all.size}" +
                (if (to < all.size) ": ask from=${to + 1} for the rest" else ", the whole file") + ".\n" +
                (from..to).joinToString("\n") { n -> "$n  ${all[n - 1]}" }
        },
    )

    // The same lazily loaded list is returned to every caller.
    fun skills(): List<SessionSkill> = SKILLS

    // "sole" and "top" have their own wording, and any other role, including an unknown one, reads
    // "one of several".
    internal fun role(role: String): String = when (role) {
        "sole" -> "only author"
        "top" -> "top author"
        else -> "one of several"
    }

    /** Wraps [run] as a session tool whose parameters are all strings. */
    internal fun tool(
        name: String,
        description: String,
        vararg parameters: String,
        run: suspend (JsonNode) -> String,
    ) = SessionTool(
        name, description, JsonObjectSchema.builder()
            .apply { parameters.forEach { addStringProperty(it) } }.build(),
        batchable = true, cacheable = true, run = RecordingTool(run, this),
    )

    /**
     * Renders one page of [all] plus the paging line when there is a next
     * page, so a large list is reached by asking, never silently cut.
     */
    internal fun <T> paged(
        what: String,
        all: List<T>,
        args: JsonNode,
        none: String,
        beyond: Int = 0,
        size: Int = PAGE,
        line: (T) -> String,
    ): String {
        // An empty list returns only the `none` text, without the page heading.
        if (all.isEmpty()) return none
        // Pages round up: 45 items at 20 a page make 3 pages. A page argument of 9 is clamped to
        // 3, which then shows items 41 to 45.
        val pages = (all.size + size - 1) / size
        val page = (ToolArgs.int(args, "page") ?: 1).coerceIn(1, pages)
        return buildString {
            append("${all.size} $what, page $page of $pages" +
                (if (page < pages) ": ask page=${page + 1} for the next" else "") + ".").appendLine()
            all.subList((page - 1) * size, minOf(all.size, page * size)).forEach { append(line(it)).appendLine() }
            // The note about items beyond the list appears only on the last page.
            if (beyond > 0 && page == pages)
                append("$beyond more beyond these are not listed by this tool.").appendLine()
        }.trimEnd()
    }

    /** Pages a diff's lines the way lists page, with the same tool argument. */
    internal fun lines(what: String, lines: List<String>, args: JsonNode): String {
        // An empty diff means the text did not change, as when before and after are equal.
        if (lines.isEmpty()) return "$what: nothing changed in its text."
        val pages = (lines.size + DIFF_LINES - 1) / DIFF_LINES
        val page = (ToolArgs.int(args, "page") ?: 1).coerceIn(1, pages)
        val from = (page - 1) * DIFF_LINES
        val to = minOf(lines.size, page * DIFF_LINES)
        return "$what lines ${from + 1} to $to of ${lines.size}" +
            (if (page < pages) ": ask page=${page + 1} for the next" else "") + ".\n" +
            lines.subList(from, to).joinToString("\n")
    }

    companion object {
        /**
         * Default list page size for `paged`.
         */
        const val PAGE = 20
        /**
         * Files listed per commit page and per attached commit.
         */
        const val FILES = 40
        /**
         * Diff lines per page in `lines`.
         */
        const val DIFF_LINES = 400
        /**
         * Lines per `file_at` call.
         */
        const val WINDOW = 2000
        /**
         * Lines of unchanged context kept before and after each hunk by `unified`.
         */
        const val CONTEXT = 3
        /**
         * Characters of a sha shown as its short form.
         */
        const val SHA = 8
        /**
         * Fewest sha characters accepted when looking up a commit.
         */
        const val MIN_SHA = 6
        const val CANDIDATES = 5
        const val EXAMPLES = 3
        /**
         * Matches the start of a "path:line: " line, such as "src/A.kt:12: text", capturing
         * "src/A.kt" and "12". The path may not start with a colon or whitespace.
         */
        internal val GREP_LINE = Regex("^([^:\\s][^:]*):(\\d+): ")

        /** At most this many attachments of a chat message are described. */
        const val MAX_ATTACHED = 8

        /** The author-review skills, loaded once. */
        internal val SKILLS: List<SessionSkill> by lazy {
            // The listed skills are loaded through this class's loader, once, on the first
            // `skills()` call.
            SkillFiles.load(
                "skills/author-review",
                listOf("reading-code", "rework-and-bugs", "ai-use", "consistency",
                    "team", "working-hours", "leveling"),
                AuthorTools::class.java.classLoader,
            )
        }

        /**
         * Renders a change as a unified diff with [CONTEXT] lines of context,
         * built over [GitRepository.edits].
         */
        fun unified(before: String, after: String): List<String> {
            // An empty text becomes no lines instead of one empty line, so an added or deleted
            // file has 0 lines on that side.
            val base = if (before.isEmpty()) emptyList() else before.lines()
            val head = if (after.isEmpty()) emptyList() else after.lines()
            // The loops below treat each edit's starts as 1-based line numbers on the old (base)
            // and new (head) side, with a line count for each.
            val edits = GitRepository.edits(before, after)
            val out = mutableListOf<String>()
            var i = 0
            while (i < edits.size) {
                // Coalesce edits whose gaps fit within the context of both.
                var j = i
                while (j + 1 < edits.size &&
                    edits[j + 1].headStart - (edits[j].headStart + edits[j].headLines) <= 2 * CONTEXT
                ) j++
                val first = edits[i]
                val last = edits[j]
                // Up to CONTEXT lines before the first edit, clamped at the start of the file.
                val from = (first.headStart - 1 - CONTEXT).coerceAtLeast(0)
                // The hunk header gives the first edit's new line number and the new file's
                // length, not the usual old and new ranges.
                out += "@@ line ${first.headStart} of ${head.size} @@"
                for (k in from until minOf(first.headStart - 1, head.size)) out += " ${head[k]}"
                for (k in i..j) {
                    val edit = edits[k]
                    // Removed lines come from the old text and added lines from the new. The index
                    // checks skip anything past either text's end.
                    for (l in edit.baseStart - 1 until edit.baseStart - 1 + edit.baseLines) {
                        if (l in base.indices) out += "-${base[l]}"
                    }
                    for (l in edit.headStart - 1 until edit.headStart - 1 + edit.headLines) {
                        if (l in head.indices) out += "+${head[l]}"
                    }
                    // Between edits merged into one hunk, the unchanged new lines of the gap are
                    // shown as context.
                    if (k < j) {
                        for (l in edit.headStart - 1 + edit.headLines until edits[k + 1].headStart - 1) {
                            if (l in head.indices) out += " ${head[l]}"
                        }
                    }
                }
                // Up to CONTEXT lines after the last edit of the hunk, stopping at the end of the
                // new text.
                val end = last.headStart - 1 + last.headLines
                for (l in end until minOf(end + CONTEXT, head.size)) out += " ${head[l]}"
                // The next hunk starts at the first edit not merged into this one.
                i = j + 1
            }
            return out
        }
    }
}
