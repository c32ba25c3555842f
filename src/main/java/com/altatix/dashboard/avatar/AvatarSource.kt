package com.altatix.dashboard.avatar

/** Source of GitHub logins and avatar images; both return null when nothing is found. */
public interface AvatarSource {
    /** The login of the account that authored [sha] in [repo], or null when none is known. */
    public fun login(repo: GitHubSlug, sha: String): String?

    /** The avatar image bytes for [login], or null when there are none. */
    public fun image(login: String): ByteArray?
}
