package com.altatix.ai.session

/**
 * Loads skills from class-path resources `<folder>/<name>.md`. A file's first line names the tools
 * the skill unlocks (`tools: a, b`, or `tools:` for none); the rest is its text.
 */
object SkillFiles {
    fun load(folder: String, names: List<String>, loader: ClassLoader): List<SessionSkill> = names.map { name ->
        val path = "$folder/$name.md"
        val file = loader.getResourceAsStream(path)?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: throw IllegalStateException("The skill file $path is not on the class path.")
        val first = file.substringBefore('\n').trim()
        check(first.startsWith("tools:")) { "The skill file $path must start with a `tools:` line." }
        val tools = first.removePrefix("tools:").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        SessionSkill(name, file.substringAfter('\n', "").trim(), tools)
    }
}
