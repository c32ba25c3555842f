package com.altatix.git

import java.nio.file.Path

/**
 * The repositories an open folder holds: each [Part] with its repository's real [Part.folder] and
 * [Part.dir], where it sits inside the open folder ("" for the folder itself). [id] is stable
 * across runs.
 */
class GitScope(val id: String, val parts: List<Part>) {
    class Part(val folder: Path, val dir: String)

    /** The part whose dir holds [path], the longest such; null when none does. */
    fun partOf(path: String): Part? =
        parts.filter { it.dir.isEmpty() || path == it.dir || path.startsWith("${it.dir}/") }.maxByOrNull { it.dir.length }
}
