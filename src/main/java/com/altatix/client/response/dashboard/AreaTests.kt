package com.altatix.client.response.dashboard

/** One area's commits that changed production code, and how many of them changed a test too. */
data class AreaTests(
    val id: String,
    val label: String,
    val module: String,
    val commits: Int,
    val tested: Int,
    val share: Int,
)
