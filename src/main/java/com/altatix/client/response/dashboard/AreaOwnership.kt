package com.altatix.client.response.dashboard

/** Who owns one code area: its commits, authors and the leading owners' shares. */
data class AreaOwnership(
    val id: String,
    val label: String,
    val module: String,
    val commits: Int,
    val authors: Int,
    val owner: String,
    val ownerShare: Int,
    val owners: List<AuthorShare>,
    val more: Int,
    val ownerId: String,
)
