package com.altatix.client.response.dashboard

/** One commit and what became of the lines it added. */
data class ReworkedCommit(
    val sha: String,
    val parent: String?,
    val subject: String,
    val at: Long,
    val written: Int,
    val reworked: Int,
    val byOthers: Int,
    val fixed: Int,
    val share: Int,
    val firstAfterDays: Int?,
    val assistant: String?,
)
