package com.altatix.git

import java.nio.file.Path

/** A durable tier for commits' file changes, keyed by repository folder and sha. */
interface GitCommitStore {
    /** The changes of those [shas] it holds. */
    fun load(folder: Path, shas: Collection<String>): Map<String, List<GitFileChange>>

    fun save(folder: Path, changes: Map<String, List<GitFileChange>>)

    companion object {
        /** Keeps nothing. */
        val NONE: GitCommitStore = object : GitCommitStore {
            override fun load(folder: Path, shas: Collection<String>) = emptyMap<String, List<GitFileChange>>()
            override fun save(folder: Path, changes: Map<String, List<GitFileChange>>) = Unit
        }
    }
}
