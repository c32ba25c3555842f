package com.altatix.ai

/** An AI job that could not be done, with a code starting `AI_`. */
class AiFailure(val code: String, override val message: String) : RuntimeException(message)
