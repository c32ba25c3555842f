package com.altatix.ai.session

/** Refuses one tool call; the message goes back to the model as the call's answer. */
class SessionRefusal(message: String) : RuntimeException(message)
