package com.altatix.client.response.dashboard

/** The modules an author works in, and how many they own alone or lead. */
data class AuthorFootprintResponse(
    val covers: DashboardCoverage,
    val person: Person,
    val modules: List<FootprintModule>,
    val soleAreas: Int,
    val topAreas: Int,
)
