package com.altatix.client.response.dashboard

/** The branches of the open repository, and which one is shown, default and checked out. */
data class DashboardBranchesResponse(
    val branches: List<String>,
    val current: String?,
    val defaultBranch: String?,
    val checkedOut: String?,
)
