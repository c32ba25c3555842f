/*
 * Finds import statements line by line with per-language regular expressions and resolves each one
 * to a file among the given paths. Each import becomes either a Relative spec, resolved against
 * the importing file's folder, or a Named spec. Named specs are matched against indexes built once
 * in the constructor: exact paths, paths without their extension, and every trailing run of
 * segments of each. Resolution tries the longest match first and prefers files in the importer's
 * own folder. An import that matches no file, such as an external library, yields nothing, and a
 * file never links to itself.
 */
package com.altatix.codemap

/** The imports a source file names, and the files of the folder they resolve to. */
internal class Imports(paths: Collection<String>) {
    /** A path without its last extension. */
    private fun bare(path: String): String {
        val name = path.substringAfterLast('/')
        // Dropping the first character keeps dot files whole: ".gitignore" stays as it is, while
        // "src/a.kt" becomes "src/a".
        return if ('.' in name.drop(1)) path.substringBeforeLast('.') else path
    }

    private val exact: Set<String> = paths.toHashSet()
    /**
     * Several files can share a bare path, such as "a.js" and "a.ts"; lookups take the first in
     * listing order.
     */
    private val bareExact: Map<String, List<String>> = paths.groupBy(::bare)
    /** Files by each trailing run of segments of their path, and of their path without extension. */
    private val suffixes: Map<String, List<String>> = HashMap<String, MutableList<String>>().also { index ->
        for (path in paths) for (form in setOf(path, bare(path))) {
            val segments = form.split('/')
            // Example: "src/app/util.py" is indexed under "src/app/util.py", "app/util.py" and
            // "util.py", and under the same three without ".py".
            for (i in segments.indices) index.getOrPut(segments.drop(i).joinToString("/")) { ArrayList() } += path
        }
    }

    /** The files [path] (of [language]) links to through its imports in [text]. */
    fun links(path: String, language: String, text: String): Set<String> {
        val folder = path.substringBeforeLast('/', "")
        val out = LinkedHashSet<String>()
        for (spec in specs(language, text)) {
            // Only C-family includes set fallback, so only their quoted paths that are not found
            // beside the file are looked up by trailing segments anywhere.
            val target = when (spec) {
                is Spec.Relative -> relative(folder, spec.path) ?: if (spec.fallback) suffix(spec.path.split('/'), folder) else null
                is Spec.Named -> named(folder, spec.segments)
            }
            // The set keeps each target once, in the order first found.
            if (target != null && target != path) out += target
        }
        return out
    }

    private sealed interface Spec {
        /** A path relative to the importing file's folder; [fallback]: else looked up anywhere. */
        class Relative(val path: String, val fallback: Boolean = false) : Spec
        /** Segments looked up as the tail of a path, leading dots meaning folders up (Python). */
        class Named(val segments: List<String>) : Spec
    }

    private fun specs(language: String, text: String): List<Spec> {
        val out = ArrayList<Spec>()
        fun dotted(name: String) {
            val dots = name.takeWhile { it == '.' }
            // Example: "com.app.Foo" gives com, app, Foo; "..pkg.mod" gives ".", ".", pkg, mod.
            // PHP backslashes split the same way, and "*" wildcards are dropped.
            val rest = name.drop(dots.length).split('.', '\\').filter { it.isNotEmpty() && it != "*" }
            out += Spec.Named(List(dots.length) { "." } + rest)
        }
        fun path(name: String) {
            // Only "./" and "../" mark a relative path; a bare specifier such as a package name
            // becomes Named segments and resolves only if some file path ends with them.
            out += if (name.startsWith("./") || name.startsWith("../")) Spec.Relative(name) else Spec.Named(name.split('/'))
        }
        // Matching is per line, so a statement split over several lines is read only from its
        // first line.
        for (line in text.lineSequence()) {
            when (language) {
                "java", "kotlin", "scala", "groovy" -> JVM.find(line)?.let { dotted(it.groupValues[1]) }
                "python" -> {
                    FROM.find(line)?.let { m ->
                        val base = m.groupValues[1]
                        // Example: "from .models import User as U, Group" yields User and Group,
                        // with each alias cut at the first space; a base such as "pkg" gives
                        // "pkg.User", while a dots-only base is prefixed directly, as in ".User".
                        m.groupValues[2].trim('(', ')', ' ').split(',').map { it.trim().substringBefore(' ') }
                            .filter { it.isNotEmpty() && it != "*" }
                            .forEach { dotted(if (base.all { c -> c == '.' }) "$base$it" else "$base.$it") }
                        // The base module is linked too, since imported names may be members of it
                        // rather than submodules; a base made only of dots is not.
                        if (base.any { c -> c != '.' }) dotted(base)
                    } ?: PY_IMPORT.find(line)?.let { m -> m.groupValues[1].split(',').forEach { dotted(it.trim().substringBefore(' ')) } }
                }
                "javascript", "typescript", "vue", "svelte" -> JS.findAll(line).forEach { path(it.groupValues.drop(1).first(String::isNotEmpty)) }
                "c", "cpp", "objective-c" -> INCLUDE.find(line)?.let { out += Spec.Relative(it.groupValues[1], fallback = true) }
                "rust" -> RUST.find(line)?.let { dotted(it.groupValues[1].replace("::", ".").removePrefix("crate.").removePrefix("self.")) }
                "ruby" -> RUBY.find(line)?.let { m ->
                    if (m.groupValues[1].isNotEmpty()) out += Spec.Relative(m.groupValues[2]) else path(m.groupValues[2])
                }
                "php" -> PHP_USE.find(line)?.let { dotted(it.groupValues[1]) } ?: PHP_REQUIRE.find(line)?.let { path(it.groupValues[1]) }
                "shell" -> SOURCE.find(line)?.let { path(it.groupValues[1]) }
            }
        }
        return out
    }

    /** The file at [spec] from [folder]: as written, without its extension, or as a folder's index. */
    private fun relative(folder: String, spec: String): String? {
        val parts = ArrayList<String>()
        // The joined path is normalised: empty and "." segments vanish, ".." removes the previous
        // segment, and climbing above the root gives no target.
        for (segment in (if (folder.isEmpty()) spec else "$folder/$spec").split('/')) when (segment) {
            "", "." -> Unit
            ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
            else -> parts += segment
        }
        val target = parts.joinToString("/")
        // Tried in order: the exact file, the path without its extension, then a folder's index or
        // __init__ file; for example "./lib" from "src" finds "src/lib.ts" or "src/lib/index.js".
        return target.takeIf { it in exact }
            ?: bareExact[target]?.firstOrNull()
            ?: bareExact["$target/index"]?.firstOrNull()
            ?: bareExact["$target/__init__"]?.firstOrNull()
    }

    private fun named(folder: String, segments: List<String>): String? {
        val ups = segments.takeWhile { it == "." }.size
        val rest = segments.drop(ups)
        if (ups > 0) {
            // Python's relative import: one dot is the file's own folder.
            var base = folder
            // One dot means the importer's own folder, so n dots strip n-1 trailing folders; for
            // example ".." from "pkg/sub" gives "pkg".
            repeat(ups - 1) { base = base.substringBeforeLast('/', "") }
            // Longest prefix first: the segments a, b, C from "from ..a.b import C" try a/b/C,
            // then a/b, then a.
            for (n in rest.size downTo 1) relative(base, rest.take(n).joinToString("/"))?.let { return it }
            return null
        }
        // A name with several segments stops at two, so "com.app.Foo.bar" tries com/app/Foo/bar,
        // com/app/Foo and com/app but never com alone; a one-segment name is tried as it is, and
        // an empty one stops at once.
        for (n in rest.size downTo minOf(2, rest.size)) {
            if (n == 0) break
            suffix(rest.take(n), folder)?.let { return it }
        }
        return null
    }

    /** A file whose path ends with [segments], in [folder] first. */
    private fun suffix(segments: List<String>, folder: String): String? {
        val found = suffixes[segments.joinToString("/")] ?: return null
        // Among several matches, one in the importer's folder wins; otherwise the
        // lexicographically smallest path wins, so the choice does not depend on listing order.
        return found.firstOrNull { it.substringBeforeLast('/', "") == folder } ?: found.minOrNull()
    }

    private companion object {
        val JVM = Regex("""^\s*import\s+(?:static\s+)?([\w.]+)""")
        val FROM = Regex("""^\s*from\s+(\.*[\w.]*)\s+import\s+(.+)""")
        val PY_IMPORT = Regex("""^\s*import\s+([\w.]+(?:\s*,\s*[\w.]+)*)""")
        /**
         * Group 1 holds a single-quoted path and group 2 a double-quoted one; in each match only
         * one of them is non-empty.
         */
        val JS = Regex("""(?:\bfrom\s+|^\s*import\s+|\brequire\(\s*|\bimport\(\s*)(?:'([^']+)'|"([^"]+)")""")
        /**
         * Only quoted includes are captured; angle-bracket headers are not matched.
         */
        val INCLUDE = Regex("""^\s*#\s*(?:include|import)\s+"([^"]+)"""")
        /**
         * Example: "use crate::db::Pool;" captures "crate::db::Pool", which specs turns into
         * db.Pool.
         */
        val RUST = Regex("""^\s*(?:pub\s+)?use\s+((?:crate|self)?(?:::)?[\w:]+)""")
        val RUBY = Regex("""^\s*require(_relative)?\s*\(?\s*['"]([^'"]+)['"]""")
        val PHP_USE = Regex("""^\s*use\s+([\w\\]+)""")
        val PHP_REQUIRE = Regex("""\b(?:require|include)(?:_once)?\s*\(?\s*['"]([^'"]+)['"]""")
        /**
         * Matches the shell's source and dot commands followed by an unquoted path.
         */
        val SOURCE = Regex("""^\s*(?:source|\.)\s+([\w./-]+)""")
    }
}
