package com.altatix.client.response.dashboard

/** Two members whose work overlaps, in files and in footprint areas. */
data class TeamPair(
    val a: String,
    val b: String,
    val sharedFiles: Int,
    val sharedAreas: Int,
)
