package com.altatix.dashboard.avatar

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * A repository's `owner/repo` slug, read from one of its remote's URL forms — `https://`, `ssh://`, `git://`, or the SCP-style `git@github.com:owner/repo.git`. Anything else, including a host that isn't `github.com`, yields no slug.
 */
data class GitHubSlug(val owner: String, val name: String) {
    companion object {

        // Either the SCP form (`git@github.com:owner/repo.git`) or the URL form (`https://…`, `ssh://…`, `git://…`) of a repository on `github.com`. A trailing `.git` and slash are stripped; `owner` and `name` are runs of word characters, dots, or dashes.
        private val SCP = Regex("""^(?:[\w.-]+@)?github\.com:/?([\w.-]+)/([\w.-]+?)(?:\.git)?/?$""", RegexOption.IGNORE_CASE)
        /**
         * The lazy repo group lets `(?:\.git)?` take the suffix, so `owner/repo.git` yields
         * `repo`. Userinfo, an `ssh.` host prefix and a port are accepted.
         */
        private val URL = Regex("""^(?:https?|ssh|git)://(?:[^@/]+@)?(?:ssh\.)?github\.com(?::\d+)?/([\w.-]+)/([\w.-]+?)(?:\.git)?/?$""", RegexOption.IGNORE_CASE)

        fun parse(url: String?): GitHubSlug? {
            // Null becomes the empty string, which neither pattern matches, so it yields null.
            val clean = url?.trim().orEmpty()
            // Both forms must match the whole string; the SCP form is only tried for text without a scheme.
            val (owner, repo) = URL.matchEntire(clean)?.destructured
                ?: SCP.matchEntire(clean)?.destructured.takeUnless { "://" in clean }
                ?: return null
            return GitHubSlug(owner, repo)
        }
    }
}
