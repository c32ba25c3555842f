package com.altatix.client.response.dashboard

/** One commit of an author; [date] is the commit time in ms, [pull] the pull its subject names. */
data class AuthorCommit(
    val sha: String,
    val parent: String?,
    val subject: String,
    val date: Long,
    val added: Int,
    val removed: Int,
    val files: Int,
    val mainline: Boolean,
    val pull: Int?,
)
