package com.altatix.client.response.dashboard

/** Someone who changed the same files as an author, and where most of those files are. */
data class Collaborator(
    val id: String,
    val name: String,
    val sharedFiles: Int,
    val commits: Int,
    val area: String,
    val module: String,
)
