package com.altatix.client.response

/** An error a client is shown: a stable code and a message for people. */
data class ErrorResponse(
    val code: String,
    val message: String,
)
