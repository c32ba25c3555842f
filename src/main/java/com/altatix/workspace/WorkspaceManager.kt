/*
 * Serves the open folder's file list and single files from the IO dispatcher, both resolved
 * against the absolute, normalized root. Either call throws a 404 WorkspaceException when no
 * folder is open. A file is read only when its path stays inside the root both as written and with
 * links resolved.
 */
package com.altatix.workspace

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The open folder: its [root], its file tree and a file's bytes, never outside the root. */
class WorkspaceManager(val root: Path?) {
    /** The folder's files, relative to the root, and whether the list was cut. */
    class Tree(val files: List<String>, val truncated: Boolean)

    suspend fun tree(): Tree = withContext(Dispatchers.IO) {
        val base = open()
        val found = ArrayList<String>()
        Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
            // Folders are skipped by name, but never the root itself, even one named build.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != base && dir.fileName.toString() in SKIPPED) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // Paths use "/" whatever the platform's separator.
                if (attrs.isRegularFile) found += base.relativize(file).joinToString("/")
                // The walk stops at MAX_FILES + 1 files; the extra one marks the list as cut.
                return if (found.size > MAX_FILES) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
            }

            // Unreadable entries are passed over rather than ending the walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        found.sort()
        Tree(found.take(MAX_FILES), found.size > MAX_FILES)
    }

    suspend fun file(path: String): ByteArray = withContext(Dispatchers.IO) {
        val base = open()
        val file = base.resolve(path).normalize()
        // The lexical check refuses paths such as ../x before the disk is touched.
        if (!file.startsWith(base)) throw WorkspaceException(403, "Outside the open folder: $path")
        if (!Files.isRegularFile(file)) throw WorkspaceException(404, "No such file: $path")
        // Resolving links catches a symlink pointing out of the root. It comes after the
        // regular-file check because toRealPath needs an existing file.
        if (!file.toRealPath().startsWith(base.toRealPath())) throw WorkspaceException(403, "Outside the open folder: $path")
        Files.readAllBytes(file)
    }

    private fun open(): Path = root?.toAbsolutePath()?.normalize() ?: throw WorkspaceException(404, "No folder open")

    private companion object {
        const val MAX_FILES = 20_000
        // Matched against a folder's own name at any depth.
        val SKIPPED = setOf(".git", "target", "build", "node_modules", "out", ".idea", ".gradle")
    }
}
