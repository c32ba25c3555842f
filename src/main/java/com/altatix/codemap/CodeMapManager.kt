/*
 * Builds a CodeMap of the workspace's files and reuses the last one while a digest of every path,
 * size and modification time stays the same. current holds a mutex, so concurrent callers wait
 * instead of building twice. It lists the files, computes the digest on the IO dispatcher and
 * calls build only when the digest changes. build reads each file, counts its lines, classifies it
 * with PathRules and resolves its imports through Imports into links, then adds each file's fan-in
 * from those links.
 */
package com.altatix.codemap

import com.altatix.codemap.insight.Keys
import com.altatix.sourceparser.Language
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Builds the open folder's [CodeMap], the same instance while the files stay unchanged. */
class CodeMapManager(private val workspace: WorkspaceManager) {
    private val lock = Mutex()
    @Volatile private var last: CodeMap? = null

    suspend fun current(): CodeMap = lock.withLock {
        val paths = workspace.tree().files
        val snapshot = snapshot(paths)
        last?.takeIf { it.snapshot == snapshot } ?: build(snapshot, paths).also { last = it }
    }

    /** A digest of every file's path, size and modification time. */
    private suspend fun snapshot(paths: List<String>): String = withContext(Dispatchers.IO) {
        // A workspace root must be open; without one the `!!` throws.
        val root = workspace.root!!.toAbsolutePath().normalize()
        Keys.sha(paths.joinToString("\n") { path ->
            val attrs = runCatching { Files.readAttributes(root.resolve(path), BasicFileAttributes::class.java) }.getOrNull()
            "$path\t${attrs?.size() ?: -1}\t${attrs?.lastModifiedTime()?.toMillis() ?: -1}"
        })
    }

    private suspend fun build(snapshot: String, paths: List<String>): CodeMap {
        val imports = Imports(paths)
        // Each file's own folder is in this set, so moduleOf returns that folder itself for every
        // path built here.
        val folders = paths.mapTo(HashSet()) { it.substringBeforeLast('/', "") }
        val entries = ArrayList<CodeMap.FileEntry>()
        val links = ArrayList<CodeMap.Link>()
        for (path in paths) {
            val language = Language.of(path)
            val bytes = runCatching { workspace.file(path) }.getOrNull() ?: ByteArray(0)
            // Empty files and any file containing a zero byte are treated as binary: text stays
            // null, so they get 0 lines and no import links.
            val text = bytes.takeIf { b -> b.isNotEmpty() && b.none { it == 0.toByte() } }?.toString(Charsets.UTF_8)
            // Example: "a\nb\n" has 2 newlines and ends with one, giving 2 lines; "a\nb" has 1
            // newline plus 1 for the unterminated last line, also 2.
            val lines = text?.let { t -> t.count { it == '\n' } + if (t.endsWith('\n')) 0 else 1 } ?: 0
            entries += CodeMap.FileEntry(
                path = path,
                category = PathRules.category(path, language != null),
                language = language,
                lines = lines,
                module = PathRules.moduleOf(path, folders),
                fanIn = 0,
            )
            if (language != null && text != null) imports.links(path, language, text).forEach { links += CodeMap.Link(path, it) }
        }
        // A path's fan-in is the number of distinct files linking to it.
        val fanIn = links.groupBy { it.to }.mapValues { (_, into) -> into.mapTo(HashSet()) { it.from }.size }
        // Each entry is copied with its fan-in, and the LinkedHashMap keeps the workspace's
        // listing order.
        val files = entries.associateTo(LinkedHashMap()) { it.path to it.copy(fanIn = fanIn[it.path] ?: 0) }
        return CodeMap(snapshot, files, links)
    }
}
