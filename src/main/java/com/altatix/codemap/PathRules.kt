/*
 * Derives a path's category, layer and module from the path text alone. category checks its rules
 * in a fixed order: test, doc, infra, config, data, then code or other, and the first match wins.
 * layerOf maps the test, doc, config and infra categories straight to layers. For any other
 * category it looks the path's words up in LAYER_WORDS in insertion order and falls back to "app".
 * LAYERS fixes the display order and holds every id layerOf can return.
 */
package com.altatix.codemap

/** What a path says of itself: its module, category and layer, for paths a map does not hold. */
object PathRules {
    private val TEST_DIRS = setOf("test", "tests", "spec", "__tests__")
    /**
     * Matches the whole file name, case-sensitively: "FooTest.kt", "foo_test.go", "test_foo.py"
     * and "app.spec.ts" all match.
     */
    private val TEST_NAME = Regex(""".+(Test|Tests)\.\w+|.+_test\.\w+|test_.+\.\w+|.+\.(spec|test)\.\w+""")
    private val DOC_EXT = setOf("md", "rst", "txt", "adoc")
    private val INFRA_DIRS = setOf(".github", ".ci", ".circleci", ".gitlab")
    private val INFRA_NAMES = setOf("dockerfile", "makefile", "jenkinsfile", "docker-compose.yml", "docker-compose.yaml", ".gitlab-ci.yml")
    private val CONFIG_EXT = setOf("json", "yaml", "yml", "toml", "xml", "properties", "ini", "gradle", "cfg", "conf", "env")
    private val CONFIG_NAMES = setOf(
        "pom.xml", "build.gradle.kts", "settings.gradle.kts", ".editorconfig", ".gitignore", ".gitattributes",
        ".npmrc", ".nvmrc", ".eslintrc", ".prettierrc", ".babelrc",
    )
    private val DATA_EXT = setOf("csv", "tsv", "sql", "parquet", "jsonl")

    /** Layer ids by the path words that put a file in them, in the order they are tried. */
    private val LAYER_WORDS = linkedMapOf(
        "ui" to setOf("ui", "view", "views", "web", "frontend", "components", "pages"),
        "api" to setOf("api", "controller", "controllers", "routes", "handler", "server"),
        "domain" to setOf("service", "services", "domain", "core", "model", "models"),
        "data" to setOf("db", "dao", "repository", "repositories", "store", "storage", "persistence", "sql"),
        "shared" to setOf("util", "utils", "common", "shared", "lib"),
    )

    /** Every layer, in the order they are shown. */
    internal val LAYERS = listOf(
        CodeMap.Layer("ui", "UI"), CodeMap.Layer("api", "API"), CodeMap.Layer("domain", "Domain"),
        CodeMap.Layer("data", "Data"), CodeMap.Layer("shared", "Shared"), CodeMap.Layer("app", "App"),
        CodeMap.Layer("test", "Tests"), CodeMap.Layer("docs", "Docs"), CodeMap.Layer("config", "Config"),
    )

    fun moduleOf(path: String, modules: Set<String>): String {
        val folder = path.substringBeforeLast('/', "")
        // The longest module folder that equals or contains the file's folder wins; the "/" in the
        // prefix check keeps "app" from claiming "apple/x". With no candidate, the file's own
        // folder is returned.
        return modules.filter { it.isEmpty() || folder == it || folder.startsWith("$it/") }.maxByOrNull { it.length } ?: folder
    }

    fun category(path: String, code: Boolean): String {
        val segments = path.split('/')
        val name = segments.last()
        val folders = segments.dropLast(1).map { it.lowercase() }
        val lower = name.lowercase()
        // A name such as "Makefile" has an empty extension; it is caught through INFRA_NAMES by
        // its lowercase name instead.
        val ext = if ('.' in lower) lower.substringAfterLast('.') else ""
        // Order matters: "docs/test/intro.md" is "test" because test folders are checked before
        // doc rules, and "scripts/run.sh" is infra while "src/run.sh" falls through to code or
        // other.
        return when {
            folders.any { it in TEST_DIRS } || TEST_NAME.matches(name) -> "test"
            ext in DOC_EXT || "docs" in folders -> "doc"
            lower in INFRA_NAMES || lower.startsWith("dockerfile") || folders.any { it in INFRA_DIRS } || ext == "tf" ||
                (ext == "sh" && "src" !in folders) -> "infra"
            ext in CONFIG_EXT || lower in CONFIG_NAMES -> "config"
            ext in DATA_EXT -> "data"
            code -> "code"
            else -> "other"
        }
    }

    fun layerOf(path: String, category: String): String = when (category) {
        "test" -> "test"
        "doc" -> "docs"
        "config", "infra" -> "config"
        else -> {
            // Example: "src/userViews/OrderController.kt" yields src, user, views, order,
            // controller and kt; "views" puts the file in ui before "controller" can put it in
            // api, because the layers are tried in order.
            val words = WORD.findAll(path).map { it.value.lowercase() }.toSet()
            LAYER_WORDS.entries.firstOrNull { (_, names) -> words.any { it in names } }?.key ?: "app"
        }
    }

    /**
     * An id not in LAYERS gives null.
     */
    fun layer(id: String): CodeMap.Layer? = LAYERS.firstOrNull { it.id == id }

    /** Path words: runs of letters, split at camel-case humps. */
    private val WORD = Regex("""[A-Z]?[a-z]+|[A-Z]+(?![a-z])""")
}
