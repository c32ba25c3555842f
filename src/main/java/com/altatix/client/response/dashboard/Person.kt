package com.altatix.client.response.dashboard

/** A person of the history, with their stats in the range. */
data class Person(
    val id: String,
    val name: String,
    val emails: List<String>,
    val login: String? = null,
    val you: Boolean = false,
    val commits: Int = 0,
    val share: Int = 0,
    val added: Int = 0,
    val removed: Int = 0,
    val files: Int = 0,
    val days: Int = 0,
    val first: Long? = null,
    val last: Long? = null,
)
