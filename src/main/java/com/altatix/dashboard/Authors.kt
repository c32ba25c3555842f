/*
 * Groups commits by person using union-find over "e:" email and "n:" name tokens. A first pass
 * joins each commit's normalized email with its normalized name. A second pass groups commits by
 * the root of their token and counts emails in each group. A third pass gives each group an id and
 * records its display name, sorted emails and any noreply login. A last pass maps each raw email,
 * or the raw author when the email is blank, to that id for key() to look up.
 */
package com.altatix.dashboard

import com.altatix.git.GitCommit

/**
 * Collapses commits into people. Email addresses and names that appear together on a
 * commit are joined, so one person with several addresses or spellings gets a single key.
 */
class Authors(commits: List<GitCommit>) {
    /**
     * Parent links between tokens; a token that is absent here is its own root.
     */
    private val joined = HashMap<String, String>()
    /**
     * Keyed by the raw email exactly as key() reads it; only the first id seen for each email is
     * kept.
     */
    private val byEmail = HashMap<String, String>()
    private val byName = HashMap<String, String>()

    /**
     * Id to display name, in the order each group's first commit appears, which keys and count
     * reflect.
     */
    private val names = LinkedHashMap<String, String>()
    private val emails = HashMap<String, List<String>>()
    private val logins = HashMap<String, String>()

    init {
        commits.forEach { commit: GitCommit ->
            val email = emailOf(commit)
            val name = nameOf(commit)
            // Names in ANYONE give null, so a generic name such as "root" never links two
            // different emails.
            if (email != null && name != null) join("e:$email", "n:$name")
        }

        val clusters = LinkedHashMap<String, Cluster>()
        commits.forEach { commit ->
            val cluster = clusters.getOrPut(root(token(commit))) {
                // Uses the trimmed raw author of the group's first commit, else its email, else
                // UNKNOWN.
                Cluster(commit.author.trim().ifEmpty { commit.email.trim().ifEmpty { UNKNOWN } })
            }
            emailOf(commit)?.let { email -> cluster.emails.merge(email, 1) { a, b -> a + b } }
        }

        val ids = HashMap<String, String>()
        clusters.forEach { (root, cluster) ->
            val main = cluster.emails.entries.sortedWith(
                compareByDescending<Map.Entry<String, Int>> { entry -> entry.value }.thenBy { entry -> entry.key },
            ).firstOrNull()?.key
            // The most-used email wins, and ties go to the alphabetically smaller one: counts
            // {b@x:3, a@x:3, c@x:1} give a@x. Groups with no email get "name:" plus the lowercased
            // display name.
            val id = main ?: "name:${cluster.name.lowercase()}"
            ids[root] = id
            names[id] = cluster.name
            emails[id] = cluster.emails.keys.sorted()
            cluster.emails.keys.firstNotNullOfOrNull { email -> NOREPLY.matchEntire(email)?.groupValues?.get(1) }?.let { login -> logins[id] = login }
        }

        commits.forEach { commit ->
            val id = ids.getValue(root(token(commit)))
            if (commit.email.isNotBlank()) byEmail.putIfAbsent(commit.email, id)
            else byName.putIfAbsent(commit.author, id)
        }
    }

    fun key(commit: GitCommit): String {
        val lookup = if (commit.email.isNotBlank()) byEmail[commit.email] else byName[commit.author]
        // Commits not seen by the constructor fall back to UNKNOWN.
        return lookup ?: UNKNOWN
    }

    fun name(key: String): String = names[key] ?: key

    fun emails(key: String): List<String> = emails[key].orEmpty()

    fun login(key: String): String? = logins[key]

    val keys: Collection<String>
        get() = names.keys

    val count: Int
        get() = names.size

    /**
     * Compares the trimmed, lowercased input against ids, then member emails, then logins, and
     * returns null for blank input or no match.
     */
    fun resolve(asked: String): String? {
        val wanted = asked.trim().lowercase()
        if (wanted.isEmpty()) return null
        if (wanted in names) return wanted
        emails.entries.firstOrNull { entry -> wanted in entry.value }?.key?.let { return it }
        return logins.entries.firstOrNull { entry -> entry.value.lowercase() == wanted }?.key
    }

    private fun emailOf(commit: GitCommit): String? = commit.email.trim().lowercase().ifEmpty { null }

    private fun nameOf(commit: GitCommit): String? {
        val name = commit.author.trim().lowercase().replace(SPACES, " ")
        return name.takeIf { it.isNotEmpty() && it !in ANYONE }
    }

    private fun token(commit: GitCommit): String =
        emailOf(commit)?.let { "e:$it" }
            ?: nameOf(commit)?.let { "n:$it" }
            ?: "u:${commit.author.trim().lowercase().ifEmpty { UNKNOWN }}"

    // Union-find lookup with path compression.
    private fun root(token: String): String {
        var at = token
        while (true) {
            at = joined[at]?.takeIf { it != at } ?: break
        }
        // Repoints each node on the path directly at the root. put returns the old parent, which
        // is the next node to visit.
        var walk = token
        while (walk != at) {
            walk = joined.put(walk, at) ?: at
        }
        return at
    }

    private fun join(a: String, b: String) {
        val rootA = root(a)
        val rootB = root(b)
        // Hangs rootA under rootB, so later root() calls for either side reach the same root.
        if (rootA != rootB) joined[rootA] = rootB
    }

    private class Cluster(val name: String) {
        val emails = LinkedHashMap<String, Int>()
    }

    private companion object {
        const val UNKNOWN = "Unknown"
        val SPACES = "\\s+".toRegex()
        val ANYONE = setOf(
            "unknown",
            "root",
            "admin",
            "administrator",
            "user",
            "dev",
            "developer",
            "ubuntu",
            "none",
            "me",
            "your name",
        )
        val NOREPLY = Regex("(?:\\d+\\+)?([^@+]+)@users\\.noreply\\.github\\.com")
    }
}
