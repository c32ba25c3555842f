package com.altatix.client.response.dashboard

/** One area of an author's expertise, with its lines and the files they changed most. */
data class ExpertiseArea(
    val id: String,
    val label: String,
    val added: Int,
    val removed: Int,
    val files: List<String>,
)
