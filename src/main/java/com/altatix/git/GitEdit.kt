package com.altatix.git

/** One edit of a line diff: 1-based starts and line counts in the text before and after. */
data class GitEdit(val baseStart: Int, val baseLines: Int, val headStart: Int, val headLines: Int)
