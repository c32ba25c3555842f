package com.altatix.client.response.dashboard

/** One labelled value of a member; null when not measured. */
data class TeamValue(
    val id: String,
    val label: String,
    val value: Int?,
)
