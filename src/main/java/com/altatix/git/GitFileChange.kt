package com.altatix.git

/**
 * One file a commit changed: its path then and before a rename, how (`added`, `modified`,
 * `deleted`, `renamed`), the lines added and removed, and [pathNow], the path it goes by at the
 * history's head after later renames.
 */
data class GitFileChange(
    val path: String,
    val oldPath: String?,
    val status: String,
    val added: Int,
    val removed: Int,
    val binary: Boolean,
    val pathNow: String = path,
)
