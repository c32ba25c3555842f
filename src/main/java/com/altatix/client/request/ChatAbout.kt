package com.altatix.client.request

/** Something attached to a chat question: a commit, area, file or score, by its id. */
data class ChatAbout(
    val kind: String,
    val id: String,
)
