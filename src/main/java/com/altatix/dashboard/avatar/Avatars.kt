package com.altatix.dashboard.avatar

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import java.time.Duration

/**
 * A person's GitHub picture: their login — given, found before, or asked of [avatarSource] for a
 * commit of theirs — then the image for that login. Logins are kept in [logins] by person id and
 * images in [pictures] by login, when those spaces are given. Blocking; every failure reads as null,
 * and once GitHub says its rate limit is spent it is not asked again before the limit resets.
 */
class Avatars(
    private val avatarSource: AvatarSource,
    private val logins: DiskSpace?,
    private val pictures: DiskSpace?,
    private val clock: () -> Long,
) {
    /** No GitHub call before this time (epoch ms). */
    @Volatile
    private var blockedUntil = 0L

    /** The picture of person [id]: by [login] when known, else by the author of [sha] in [slug]. */
    fun avatar(id: String, login: String?, slug: GitHubSlug?, sha: String?): Avatar? {
        val account = login ?: found(id) ?: run {
            if (slug == null || sha == null) return null
            github { avatarSource.login(slug, sha) }
                ?.also { logins?.put(FOLDER, id, it.toByteArray()) }
        } ?: return null
        val bytes = pictures?.get(FOLDER, account)
            ?: github { avatarSource.image(account) }
                ?.also { pictures?.put(FOLDER, account, it) }
            ?: return null
        return Avatar.typeOf(bytes)?.let { Avatar(bytes, it) }
    }

    /** The login found before for person [id], or null. */
    fun found(id: String): String? = logins?.get(FOLDER, id)?.toString(Charsets.UTF_8)

    /** Runs a GitHub call unless the rate limit is spent; null when it is or when GitHub fails. */
    private fun <T> github(call: () -> T?): T? {
        if (clock() < blockedUntil) return null
        return try {
            call()
        } catch (e: RateLimited) {
            blockedUntil = e.until
            null
        } catch (_: AvatarUnavailable) {
            null
        }
    }

    companion object {
        /** The disk spaces' names and their format version. */
        const val LOGINS = "github-logins"

        const val IMAGES = "github-avatars"

        const val VERSION = 1

        /** How long an entry may go unused under the spaces' policy. */
        val IDLE: Duration = Duration.ofDays(30)

        /** The folder every entry is kept under: the logins and pictures are GitHub's, not a repository's. */
        private const val FOLDER = "github"

        /** Opens the space of logins by person id in [cache]. */
        fun loginSpace(cache: DiskCache): DiskSpace = cache.space(LOGINS, VERSION, DiskPolicy(IDLE))

        /** Opens the space of images by login in [cache]. */
        fun imageSpace(cache: DiskCache): DiskSpace = cache.space(IMAGES, VERSION, DiskPolicy(IDLE))
    }
}
