package com.altatix.dashboard

import com.altatix.git.GitRepository
import com.altatix.git.GitScope
import com.altatix.git.GitScopes
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

public class DefaultDashboardManager(
    internal val workspace: WorkspaceManager,
    private val scopes: GitScopes,
    private val scope: CoroutineScope,
) : DashboardManager, AutoCloseable {

    /** The open folder, or a [WorkspaceException] when none is open. */
    internal fun root(): Path = workspace.root ?: throw WorkspaceException(404, "No folder open")

    /** The folder's Git scope, or a [DashboardException] when it holds no repository. */
    private suspend fun scope(): GitScope {
        val root = root()
        return runInterruptible(Dispatchers.IO) { scopes.scope(root) }
            ?: throw DashboardException("DASHBOARD_NOT_A_REPOSITORY",
                    "This folder holds no Git repository, so there is no history to count.")
    }

    /** The only part's folder, or null when the scope spans several repositories. */
    private suspend fun one(): Path? = scope().parts.singleOrNull()?.folder

    /** The scope's id, or empty when there is no repository or the open folder is its single repository. */
    internal fun scopeTag(): String {
        val root = root()
        val scope = scopes.scope(root) ?: return ""
        val only = scope.parts.singleOrNull()
        return if (only != null && only.folder == runCatching { root.toRealPath() }.getOrNull()) "" else scope.id
    }

    /** The folder of the repository [sha] was counted from, else the scope's first folder. */
    private suspend fun folderOf(counted: Counted, sha: String?): Path {
        val scope = scope()
        return scope.parts.firstOrNull { it.dir == sha?.let { s -> counted.origins[s] } }?.folder
            ?: scope.parts.first().folder
    }

    /** A file's text at [sha] (HEAD when null), or null when it can't be read. */
    internal suspend fun code(sha: String?, path: String): String? {
        val scope = scope()
        val part = scope.partOf(path) ?: return null
        val inside = if (part.dir.isEmpty()) path else path.removePrefix("${part.dir}/")
        return runInterruptible(Dispatchers.IO) {
            GitRepository.shared(part.folder)?.use { git ->
                val revision = if (sha == null) git.head() else git.resolve(sha)
                revision?.let { git.text(it, inside) }
            }
        }
    }

}
