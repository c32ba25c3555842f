package com.altatix.git

import com.altatix.codemap.insight.Keys
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

/** Finds which repositories an open folder holds. */
class GitScopes {
    /** The folder's own repository, else each repository in it; null when it holds none. */
    fun scope(root: Path): GitScope? {
        val own = workTree(root)
        val parts = if (own != null) {
            listOf(GitScope.Part(own, ""))
        } else {
            if (!root.isDirectory()) return null
            root.listDirectoryEntries()
                .filter { it.isDirectory() && Files.exists(it.resolve(".git")) }
                .sortedBy { it.name }
                .map { GitScope.Part(it.toRealPath(), it.name) }
        }
        if (parts.isEmpty()) return null
        return GitScope(Keys.sha(parts.joinToString("\n") { it.folder.toString() }).take(12), parts)
    }

    /** The real path of the work tree [folder] lies in, or null when it lies in none. */
    private fun workTree(folder: Path): Path? {
        val builder = FileRepositoryBuilder().findGitDir(folder.toAbsolutePath().toFile())
        if (builder.gitDir == null) return null
        return runCatching { builder.setMustExist(true).build().use { it.workTree.toPath().toRealPath() } }.getOrNull()
    }
}
