package com.altatix.client.response.dashboard

/** The GitHub account a person committed as, and how it was found. */
data class GitHubAccountResponse(
    val login: String? = null,
    val source: String? = null,
)
