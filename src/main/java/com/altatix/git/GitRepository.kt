/*
 * Wraps one JGit repository to answer questions about branches, file text at a revision, config,
 * the lines a commit removed, and a branch's log with per-file changes. Handles come only from
 * shared, which keeps one Repository per normalized folder in the open map with a count of live
 * handles. close gives a handle back, and the last one closes the repository. history walks the
 * log twice: once along first parents to mark the mainline, then by commit time to collect the
 * commits. It takes cached changes from the store, diffs only the commits the store lacks, then
 * rewrites each path to its name at the tip.
 */
package com.altatix.git

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.eclipse.jgit.api.BlameCommand
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.diff.HistogramDiff
import org.eclipse.jgit.diff.RawText
import org.eclipse.jgit.diff.RawTextComparator
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.patch.FileHeader
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk
import org.eclipse.jgit.util.io.DisabledOutputStream

/** A repository opened through JGit; [shared] hands out handles on one cached repository per folder. */
class GitRepository private constructor(private val key: Path, private val repository: Repository) : AutoCloseable {
    /**
     * Makes close count down the shared handle count once per handle, however often it is called.
     */
    private val closed = AtomicBoolean()

    fun branches(): List<String> =
        repository.refDatabase.getRefsByPrefix(Constants.R_HEADS).map { Repository.shortenRefName(it.name) }.sorted()

    /**
     * Picks the first branch that exists locally: origin's HEAD target, then main, then master,
     * then the checked-out branch (null on a detached HEAD with none of those).
     */
    fun defaultBranch(): String? {
        val all = branches()
        // origin/HEAD counts only as a symbolic ref; its target is cut down to the bare branch
        // name, e.g. refs/remotes/origin/dev becomes dev.
        val origin = repository.exactRef("refs/remotes/origin/HEAD")?.takeIf { it.isSymbolic }
            ?.target?.name?.removePrefix("refs/remotes/origin/")
        return origin?.takeIf { it in all }
            ?: "main".takeIf { it in all }
            ?: "master".takeIf { it in all }
            ?: branch()
    }

    /** The checked-out branch; null on a detached HEAD. */
    fun branch(): String? {
        val head = repository.exactRef(Constants.HEAD) ?: return null
        return if (head.isSymbolic) Repository.shortenRefName(head.target.name) else null
    }

    fun head(): ObjectId? = repository.resolve(Constants.HEAD)

    /**
     * The ^{commit} suffix peels a tag down to its commit, and runCatching turns a revision JGit
     * rejects into null, the same as one that is not found.
     */
    fun resolve(sha: String): ObjectId? =
        runCatching { repository.resolve("$sha^{commit}") }.getOrNull()

    /** A repository-relative path's text at [revision]; null when missing, too large or binary. */
    fun text(revision: ObjectId, path: String): String? = RevWalk(repository).use { walk ->
        val tree = walk.parseCommit(revision).tree
        // TreeWalk.forPath gives null when the path is absent from the commit's tree.
        val id = TreeWalk.forPath(repository, path, tree)?.use { it.getObjectId(0) } ?: return null
        val loader = repository.open(id)
        // Anything over MAX_TEXT (1,048,576 bytes) is refused before its bytes are loaded.
        if (loader.size > MAX_TEXT) return null
        val bytes = loader.cachedBytes
        // A single NUL byte marks the blob as binary.
        if (bytes.any { it == 0.toByte() }) null else String(bytes, Charsets.UTF_8)
    }

    fun remoteUrl(): String? = repository.config.getString("remote", "origin", "url")

    fun user(): GitUser? {
        // A user needs an email; a missing name becomes "".
        val email = repository.config.getString("user", null, "email") ?: return null
        return GitUser(repository.config.getString("user", null, "name").orEmpty(), email)
    }

    /** The lines [sha] removed, blamed in its first parent, per path and origin; null when unresolved. */
    fun removals(sha: String): List<GitRemoval>? = runCatching {
        RevWalk(repository).use { walk ->
            val commit = walk.parseCommit(resolve(sha) ?: return null)
            // A root commit has no parent to blame in.
            if (commit.parentCount == 0) return null
            val parent = walk.parseCommit(commit.getParent(0))
            val removed = HashMap<Pair<String, String>, Int>()
            formatter().use { diff ->
                for (entry in diff.scan(parent.tree, commit.tree)) {
                    // Only modified, deleted and renamed files can lose lines from the parent;
                    // adds and copies are skipped.
                    if (entry.changeType !in REMOVING) continue
                    // Edits with lengthA 0 are pure insertions and remove nothing.
                    val ranges = diff.toFileHeader(entry).toEditList().filter { it.lengthA > 0 }
                    if (ranges.isEmpty()) continue
                    // Blames the file under its parent-side path, starting at the parent, so the
                    // 0-based line indexes match the edit ranges. A null blame makes the whole
                    // result null.
                    val blame = BlameCommand(repository).setStartCommit(parent).setFilePath(entry.oldPath).call()
                        ?: return null
                    for (edit in ranges) for (line in edit.beginA until edit.endA) {
                        // One line without a source commit makes the whole result null rather than
                        // leaving it partly counted.
                        val origin = blame.getSourceCommit(line)?.name ?: return null
                        // Counts removed lines per (old path, origin sha).
                        removed.merge(entry.oldPath to origin, 1, Int::plus)
                    }
                }
            }
            removed.map { (key, lines) -> GitRemoval(key.first, key.second, lines) }
        }
    }.getOrNull()

    /** The log of [branch] (null: HEAD) since [since] with each commit's changes, taken from [store] first. */
    fun history(since: Long?, branch: String?, store: GitCommitStore): GitHistory {
        val name = branch ?: branch()
        // A named branch resolves first as a local branch and then as any revision; a null branch
        // means HEAD. With no tip the history is empty.
        val tip = (if (branch != null) repository.exactRef(Constants.R_HEADS + branch)?.objectId ?: resolve(branch) else head())
            ?: return GitHistory(emptyList(), name, null, since)
        val files = HashMap<String, List<GitFileChange>>()
        val (commits, mainline) = RevWalk(repository).use { walk ->
            // The first-parent line from the tip, as far back as the window goes.
            val mainline = HashSet<String>()
            var step: RevCommit? = walk.parseCommit(tip)
            // commitTime is in seconds, and since is compared in ms. The chain stops at the first
            // commit older than since.
            while (step != null && (since == null || step.commitTime * 1000L >= since)) {
                mainline += step.name
                step = if (step.parentCount > 0) walk.parseCommit(step.getParent(0)) else null
            }
            // Clears the walk's state before it is reused for the time-sorted pass.
            walk.reset()
            walk.sort(RevSort.COMMIT_TIME_DESC)
            walk.markStart(walk.parseCommit(tip))
            val commits = ArrayList<RevCommit>()
            for (commit in walk) {
                // The walk is sorted newest first, so the first commit older than since ends the
                // pass.
                if (since != null && commit.commitTime * 1000L < since) break
                commits += commit
            }
            // Changes the store already holds for these shas skip diffing; key is the normalized
            // folder.
            files += store.load(key, commits.map { it.name })
            val diffed = HashMap<String, List<GitFileChange>>()
            formatter().use { diff ->
                for (commit in commits) if (commit.name !in files) {
                    // A root commit has no parent tree, so it is diffed against the empty tree.
                    val parent = if (commit.parentCount > 0) walk.parseCommit(commit.getParent(0)).tree else null
                    diffed[commit.name] = changes(diff, parent, commit)
                }
            }
            // Only newly diffed commits are saved, and nothing is saved when all came from the
            // store.
            if (diffed.isNotEmpty()) store.save(key, diffed)
            files += diffed
            commits to mainline
        }
        // Newest to oldest: a path takes the name its file goes by at the tip.
        val renamed = HashMap<String, String>()
        // Commits come newest first. Suppose one commit renames a.kt to b.kt and a newer one
        // renames b.kt to c.kt. The newer commit records b.kt→c.kt, the next one gives its b.kt
        // change pathNow c.kt and records a.kt→c.kt, and older changes to a.kt then get c.kt.
        val out = commits.map { commit ->
            val changes = files[commit.name].orEmpty().map { it.copy(pathNow = renamed[it.path] ?: it.path) }
            changes.filter { it.status == "renamed" && it.oldPath != null }.forEach { renamed[it.oldPath!!] = it.pathNow }
            commitOf(commit, changes, commit.name in mainline)
        }
        return GitHistory(out, name, tip.name, since)
    }

    /**
     * computeIfPresent removes the entry when the lambda returns null, which happens after the
     * last handle closes the repository.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        open.computeIfPresent(key) { _, entry ->
            entry.count--
            if (entry.count > 0) entry else { entry.repository.close(); null }
        }
    }

    /**
     * Output goes to a disabled stream because only entries and edit lists are used. Rename
     * detection lets scan pair a delete and an add as one RENAME.
     */
    private fun formatter() = DiffFormatter(DisabledOutputStream.INSTANCE).apply {
        setRepository(repository)
        setDiffComparator(RawTextComparator.DEFAULT)
        setDetectRenames(true)
    }

    /** The files [commit] changed against its first parent (the empty tree for a root), numstat-like. */
    private fun changes(diff: DiffFormatter, parent: ObjectId?, commit: RevCommit): List<GitFileChange> =
        diff.scan(parent, commit.tree).map { entry ->
            val header = diff.toFileHeader(entry)
            // Non-unified (binary) patches have no edits, so they count 0 added and 0 removed.
            val binary = header.patchType != FileHeader.PatchType.UNIFIED
            val edits = if (binary) emptyList() else header.toEditList()
            // A deleted file keeps its old path; oldPath is set only for renames and copies.
            GitFileChange(
                path = if (entry.changeType == DiffEntry.ChangeType.DELETE) entry.oldPath else entry.newPath,
                oldPath = entry.oldPath.takeIf { entry.changeType == DiffEntry.ChangeType.RENAME || entry.changeType == DiffEntry.ChangeType.COPY },
                status = when (entry.changeType) {
                    // MODIFY and any other change type map to "modified".
                    DiffEntry.ChangeType.ADD -> "added"
                    DiffEntry.ChangeType.DELETE -> "deleted"
                    DiffEntry.ChangeType.RENAME -> "renamed"
                    DiffEntry.ChangeType.COPY -> "copied"
                    else -> "modified"
                },
                added = edits.sumOf { it.lengthB },
                removed = edits.sumOf { it.lengthA },
                binary = binary,
            )
        }

    private fun commitOf(commit: RevCommit, files: List<GitFileChange>, mainline: Boolean): GitCommit {
        val lines = commit.fullMessage.trim().lines()
        val rest = lines.drop(1)
        // The last paragraph is the footer when every line of it reads `Key: value`.
        val start = rest.indexOfLast { it.isBlank() } + 1
        // For "Fix\n\nBody\n\nCo-authored-by: A <a>", rest is ["", "Body", "", trailer], start is
        // 3 and the footer is the trailer line. With no blank line start is 0, so there is no
        // footer.
        val last = rest.drop(start)
        val footer = if (start > 0 && last.isNotEmpty() && last.all { TRAILER.matches(it) }) last else emptyList()
        // The body is rest without the footer; blank lines are counted out below.
        val body = rest.take(rest.size - footer.size)
        val author = commit.authorIdent
        return GitCommit(
            sha = commit.name,
            parents = commit.parents.map { it.name },
            author = author.name.orEmpty(),
            email = author.emailAddress.orEmpty(),
            time = commit.commitTime * 1000L,
            authored = author.whenAsInstant.toEpochMilli(),
            offsetMinutes = author.zoneOffset.totalSeconds / 60,
            subject = lines.firstOrNull().orEmpty().trim(),
            bodyLines = body.count { it.isNotBlank() },
            footer = footer,
            files = files,
            merge = commit.parentCount > 1,
            mainline = mainline,
        )
    }

    /** One opened repository and the handles on it. */
    private class Open(val repository: Repository, var count: Int)

    companion object {
        /**
         * 1 MiB.
         */
        private const val MAX_TEXT = 1L shl 20
        private val REMOVING = setOf(DiffEntry.ChangeType.MODIFY, DiffEntry.ChangeType.DELETE, DiffEntry.ChangeType.RENAME)
        /**
         * A key of letters, digits and hyphens, then a colon, whitespace and a value that is not
         * blank: "Signed-off-by: A" matches, while "Note:" and "-x: y" do not.
         */
        private val TRAILER = Regex("""^[A-Za-z0-9][A-Za-z0-9-]*:\s.*\S.*$""")
        private val open = ConcurrentHashMap<Path, Open>()

        /** A handle on the repository holding [folder]; null when it is none. */
        fun shared(folder: Path): GitRepository? {
            // Different spellings of the same absolute folder share one entry.
            val key = folder.toAbsolutePath().normalize()
            // compute runs atomically per key: an existing entry gains a handle, otherwise a
            // repository is opened with count 1. A null result leaves no entry behind.
            val entry = open.compute(key) { _, entry ->
                entry?.apply { count++ } ?: run {
                    // findGitDir also searches the folder's parents for a git directory.
                    val builder = FileRepositoryBuilder().findGitDir(key.toFile())
                    if (builder.gitDir == null) null else Open(builder.setMustExist(true).build(), 1)
                }
            } ?: return null
            // Each call gets its own wrapper with its own closed flag over the shared Repository.
            return GitRepository(key, entry.repository)
        }

        /** The 1-based edits turning [before] into [after]. */
        fun edits(before: String, after: String): List<GitEdit> =
            HistogramDiff().diff(RawTextComparator.DEFAULT, RawText(before.toByteArray()), RawText(after.toByteArray()))
                .map { GitEdit(it.beginA + 1, it.lengthA, it.beginB + 1, it.lengthB) }
    }
}
