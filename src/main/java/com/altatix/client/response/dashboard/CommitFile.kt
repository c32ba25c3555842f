package com.altatix.client.response.dashboard

/** One file a commit changed. */
data class CommitFile(
    val path: String,
    val status: String,
    val added: Int,
    val removed: Int,
    val binary: Boolean,
)
