/*
 * Maps a file path to a lower-case language name by the extension of its last path segment,
 * matched without regard to case. isCode is true exactly when that lookup succeeds.
 */
package com.altatix.sourceparser

/** Programming languages known by file extension. */
object Language {
    private val byExtension = mapOf(
        "kt" to "kotlin", "kts" to "kotlin", "java" to "java", "groovy" to "groovy", "scala" to "scala",
        "py" to "python", "js" to "javascript", "jsx" to "javascript", "mjs" to "javascript", "cjs" to "javascript",
        "ts" to "typescript", "tsx" to "typescript", "go" to "go", "rs" to "rust",
        "c" to "c", "h" to "c", "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "hpp" to "cpp", "hh" to "cpp",
        "cs" to "csharp", "rb" to "ruby", "php" to "php", "swift" to "swift", "m" to "objective-c",
        "sh" to "shell", "bash" to "shell", "zsh" to "shell", "dart" to "dart", "lua" to "lua", "r" to "r",
        "pl" to "perl", "ex" to "elixir", "exs" to "elixir", "erl" to "erlang", "hs" to "haskell",
        "clj" to "clojure", "fs" to "fsharp", "vue" to "vue", "svelte" to "svelte",
    )

    /** The lower-case language of [path], or null when it is no known source file. */
    fun of(path: String): String? {
        // Only the last segment is used, so a dot in a folder name such as src.v2/Makefile does
        // not count.
        val name = path.substringAfterLast('/')
        // Names without a dot, such as Makefile, have no language.
        if ('.' !in name) return null
        // Only the last extension counts: a.test.TS gives typescript, and .bashrc gives null.
        return byExtension[name.substringAfterLast('.').lowercase()]
    }

    fun isCode(path: String): Boolean = of(path) != null
}
