package com.altatix.client.response.dashboard

/** One author's commits and share in an area. */
data class AuthorShare(
    val name: String,
    val commits: Int,
    val share: Int,
    val id: String,
)
