package com.altatix.dashboard

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.client.response.dashboard.Person
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.insight.AuthorTools
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The inputs every author read needs: the workspace [root], the [facts] loader for a range, the
 * [authored] accumulator factory and the source [code] reader, bundled once so each owner can
 * map these plain fields when it assembles its options.
 */
internal class AuthorSources(
    private val workspace: WorkspaceManager,
    private val models: AiModels?,
    val root: () -> Path,
    val facts: suspend (DashboardRange) -> Facts,
    val authored: (Counted, String?) -> Authored,
    private val code: suspend (String?, String) -> String?,
    /** Which graph the authoring runs over; when non-empty it is part of every card's [key]. */
    private val scope: () -> String = { "" },
) {
    /** Whether a callable model is configured. */
    val aiOn: Boolean
        get() = models?.settings?.available ?: false

    // A missing model set and one whose settings say unavailable both fail the same way, with
    // AI_OFF and the caller's message, so callers need not check aiOn first.
    fun ai(message: String): AiModels =
        models?.takeIf { it.settings.available }
            ?: throw AiFailure("AI_OFF", message)

    /** Normalize the optional reviewer focus for a draft or regeneration: a line or two is the
     * contract, so reject anything bigger than [MAX_FOCUS] characters as a bad question. */
    fun focus(prompt: String?): String? =
        prompt?.trim()?.replace(SPACES, " ")?.takeIf { it.isNotEmpty() }?.also {
            // The limit applies after trimming and collapsing whitespace runs, so padding never
            // counts. A blank or whitespace-only prompt becomes null rather than an error.
            if (it.length > MAX_FOCUS) throw DashboardException(
                "DASHBOARD_BAD_QUESTION", "A focus is a line or two: at most 500 characters.", 400)
        }

    /** The cache identity of one card: the developer and the range both, followed by the graph
     * scope only when it is non-empty. */
    fun key(person: String, range: DashboardRange): String =
        "$person\n${range.id}" + scope().let { if (it.isEmpty()) "" else "\n$it" }

    /** A card's state word from whether it is current and whether a callable model is configured. */
    fun state(current: Boolean?): String = when (current) {
        true -> READY
        false -> STALE
        // Null means nothing is authored yet. Only this case depends on aiOn; a stored card still
        // reports ready or stale when AI is off.
        null -> if (aiOn) NONE else OFF
    }

    /** The evidence tools one draft's passes share: the counted author facts, the per-file map,
     * rework, lineage and scores, the source reader and the live workspace reads. A file that
     * cannot be read yields null rather than failing the draft. */
    fun tools(root: Path, facts: Facts, person: Person): AuthorTools = AuthorTools(
        counted = facts.counted,
        map = facts.map,
        about = person,
        rework = facts.rework,
        lineage = facts.lineage,
        scores = facts.scores,
        code = code,
        files = { workspace.tree().files },
        disk = { path ->
            runCatching { String(workspace.file(path), Charsets.UTF_8) }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .getOrNull()
        },
        partial = { workspace.tree().truncated })

    companion object {
        /** The card state words. */
        const val READY = "ready"
        const val STALE = "stale"

        /** Nothing authored yet, with AI on. */
        const val NONE = "none"

        /** AI off, nothing to show. */
        const val OFF = "off"

        /** The longest steering prompt one draft or regeneration accepts: a line or two. */
        const val MAX_FOCUS = 500

        // Matches any whitespace run, including newlines and tabs, so a two-line focus collapses
        // to one line joined by single spaces.
        private val SPACES = "\\s+".toRegex()
    }
}
