package com.altatix.client.response.dashboard

/** One member's row of the team report. */
data class TeamMember(
    val person: Person,
    val activity: List<Int>,
    val perDay: Double,
    val medianSize: Int,
    val smallShare: Int,
    val mix: List<TeamValue>,
    val testShare: Int,
    val cells: List<List<Int>>,
    val busiestDay: Int?,
    val busiestHour: Int?,
    val weekend: Int,
    val afterHours: Int,
    val medianHour: Int?,
    val offsets: Int,
    val modules: Int,
    val sole: Int,
    val top: Int,
    val focus: Int,
    val focusArea: String?,
)
