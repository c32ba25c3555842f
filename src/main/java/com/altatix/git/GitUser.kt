package com.altatix.git

/** The identity git is configured with in a folder. */
data class GitUser(val name: String, val email: String)
