package com.altatix.dashboard.review

import com.altatix.dashboard.Places

/**
 * What part of the product a file touches, in plain words, decided from the
 * path alone.
 */
object Domains {
    val AI: Domain = Domain("ai", "AI", "paths that name models, prompts, agents, embeddings or an AI provider")
    val FRONTEND: Domain = Domain("frontend", "Frontend", "web UI languages and folders (tsx, vue, css; web, ui, components)")
    val MOBILE: Domain = Domain("mobile", "Mobile", "Swift, Dart, and ios, android or mobile folders")
    val DATA: Domain = Domain("data", "Data", "SQL, migrations, schemas and pipelines")
    val BACKEND: Domain = Domain("backend", "Backend", "server code that is none of the others")
    val INFRA: Domain = Domain("infra", "Infrastructure", "Terraform, Docker, Helm, CI and deployment files")
    val TESTING: Domain = Domain("testing", "Testing", "test files")
    val DOCS: Domain = Domain("docs", "Docs", "documentation")
    val BUILD: Domain = Domain("build", "Build and config", "build files and configuration")

    /** Every domain, in the order they are listed. */
    val ALL: List<Domain> = listOf(AI, FRONTEND, MOBILE, DATA, BACKEND, INFRA, TESTING, DOCS, BUILD)

    /**
     * Picks the domain of a path. Docs, tests and infrastructure follow the
     * category from [Places]; the rest follow AI words, folders and extension,
     * and finally the category again.
     */
    fun of(path: String, places: Places): Domain {
        val folded = path.lowercase()
        // Holds only the folders, lowercased, so the file name itself is never matched against the
        // folder sets.
        val dirs = folded.split('/').dropLast(1)
        // This is empty when the name has no dot, and ".env" gives "env".
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        // The category is checked first, so a doc, test or infra path never reaches the lockfile,
        // AI or extension checks.
        when (places.category(path)) {
            "doc" -> return DOCS
            "test" -> return TESTING
            "infra" -> return INFRA
        }
        // Lockfiles count as build files wherever they sit.
        if (LOCKFILE.containsMatchIn(path)) return BUILD
        // The last extension is cut off first, so a word there does not count. For example,
        // "lib/llm_client.py" is AI because of "/llm_".
        if (AI_WORDS.containsMatchIn(path.substringBeforeLast('.'))) return AI
        // Mobile is tested before frontend and data, so "android/ui/x.kt" is Mobile.
        if (ext in MOBILE_EXT || dirs.any { it in MOBILE_DIRS }) return MOBILE
        if (ext in FRONTEND_EXT || dirs.any { it in FRONTEND_DIRS }) return FRONTEND
        if (ext in DATA_EXT || dirs.any { it in DATA_DIRS }) return DATA
        // Any category other than config, code or data falls to Build.
        return when (places.category(path)) {
            "config" -> BUILD
            "code" -> BACKEND
            "data" -> DATA
            else -> BUILD
        }
    }

    // A word counts only when bounded by `/`, `_`, `.`, `-` or the ends of the path.
    private val AI_WORDS = Regex(
        "(^|[/_.-])(ai|llm|llms|ml|prompts?|agents?|embeddings?|rag|openai|anthropic|claude|" +
            "gemini|langchain\\w*|vectors?|inference|chatbot|copilot|genai|mcp)([/_.-]|$)",
        RegexOption.IGNORE_CASE,
    )

    // Checked before the AI words, so a lockfile inside an AI folder stays a build file.
    private val LOCKFILE = Regex("(^|/)([\\w.-]*-lock\\.(json|yaml)|[\\w.-]+\\.lock|go\\.sum)$")

    /**
     * Matched against whole folder names, so "webapp" matches but "my-web" does not.
     */
    private val FRONTEND_DIRS =
        setOf(
            "web",
            "web-ui",
            "webapp",
            "frontend",
            "front-end",
            "ui",
            "components",
            "pages",
            "views",
            "public",
            "styles",
            "app-web",
            "client-web",
        )
    private val FRONTEND_EXT = setOf("tsx", "jsx", "vue", "svelte", "css", "scss", "sass", "less", "html", "astro")
    private val MOBILE_DIRS = setOf("ios", "android", "mobile", "app-ios", "app-android")
    private val MOBILE_EXT = setOf("swift", "m", "mm", "dart", "xib", "storyboard")
    private val DATA_DIRS =
        setOf(
            "migrations",
            "migration",
            "schema",
            "db",
            "database",
            "sql",
            "etl",
            "pipelines",
            "dbt",
            "warehouse",
        )
    private val DATA_EXT = setOf("sql", "parquet", "avro", "ipynb")

    /**
     * Not a data class, so equality is by identity; compare against the constants above.
     */
    class Domain(val id: String, val label: String, val why: String)
}
