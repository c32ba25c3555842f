package com.altatix.git

/**
 * One commit of a [GitHistory]: its parents (first parent first), author, times, message and the
 * files it changed against its first parent. [time] is the commit time and [authored] the author
 * time, both epoch ms; [offsetMinutes] is the author time's UTC offset.
 */
data class GitCommit(
    val sha: String,
    val parents: List<String>,
    val author: String,
    val email: String,
    val time: Long,
    val authored: Long,
    val offsetMinutes: Int,
    val subject: String,
    val bodyLines: Int,
    /** The message's trailer lines (`Co-authored-by: …` and the like), as written. */
    val footer: List<String>,
    val files: List<GitFileChange>,
    val merge: Boolean,
    /** Whether the commit is on the branch's first-parent line. */
    val mainline: Boolean,
) {
    val added: Int get() = files.sumOf { it.added }
    val removed: Int get() = files.sumOf { it.removed }
}
