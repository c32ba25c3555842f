package com.altatix.client.response.dashboard

/** A page of the file pairs that change together without a link between them. */
data class CodebaseCouplingResponse(
    val coverage: DashboardCoverage,
    val pairs: List<CoupledPair>,
    val remaining: Int,
    val counted: Int,
    val skipped: Int,
    val largest: Int,
    val order: Int,
    val perOrder: Int,
    val total: Int,
)
