package com.altatix.workspace

/** A workspace request that failed, with the HTTP-like [status] it maps to. */
class WorkspaceException(val status: Int, override val message: String) : RuntimeException(message)
