package com.altatix.git

/** [lines] removed from [path] that the commit [origin] wrote. */
data class GitRemoval(val path: String, val origin: String, val lines: Int)
