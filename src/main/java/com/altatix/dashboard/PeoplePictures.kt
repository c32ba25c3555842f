package com.altatix.dashboard

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskSpace
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.client.response.dashboard.Person
import com.altatix.dashboard.avatar.Avatar
import com.altatix.dashboard.avatar.AvatarSource
import com.altatix.dashboard.avatar.Avatars
import com.altatix.dashboard.avatar.GitHubAccounts
import com.altatix.dashboard.avatar.GitHubSlug
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * The picture shown beside a person, resolved through [Avatars] and the GitHub account the person
 * is known by. Lookups to GitHub are limited to a few at a time.
 */
internal class PeoplePictures(
    scope: CoroutineScope,
    avatarSource: AvatarSource,
    disk: DiskCache?,
    private val accounts: GitHubAccounts,
    private val remote: (Path) -> String?,
    clock: () -> Long,
) {
  /** Lookups already made, so a page showing someone three times asks once; bounded and expiring. */
  val pictures =
      MemoryCache<String, Picture>(scope, MemoryPolicy(PICTURES, maxAge = PICTURE_AGE))

  /** Logins resolved before, kept on disk when a disk cache is given. */
  val loginSpace: DiskSpace? = disk?.let(Avatars::loginSpace)

  /** The pictures themselves, kept on disk when a disk cache is given. */
  val imageSpace: DiskSpace? = disk?.let(Avatars::imageSpace)

  private val avatars =
      Avatars(avatarSource = avatarSource, logins = loginSpace, pictures = imageSpace, clock = clock)

  private val toGitHub = Semaphore(GITHUB_CALLS)

  suspend fun avatar(root: Path, person: Person, sha: String?): Avatar? {
    val picture =
        pictures.get("$root\n${person.id}") {
          // Only cache misses reach this semaphore, so at most four lookups hit GitHub at once
          // while hits return immediately.
          val avatar =
              toGitHub.withPermit {
                // The lookup blocks, so it runs on the IO pool, and cancelling the caller
                // interrupts it.
                runInterruptible(Dispatchers.IO) {
                  // A linked account overrides the person's own login, and a failing remote lookup
                  // becomes a null slug rather than an exception.
                  avatars.avatar(
                      person.id,
                      accounts.login(person.emails + person.id) ?: person.login,
                      GitHubSlug.parse(runCatching { remote(root) }.getOrNull()),
                      sha,
                  )
                }
              }
          // Wrapping keeps a null avatar cached too, so a person without one is not looked up
          // again until the entry expires.
          Picture(avatar)
        }
    return picture.avatar
  }

  /** A picture this holds; nullable instances are refused by the store, so absence is its own flag. */
  class Picture(val avatar: Avatar?)

  companion object {
    private const val PICTURES = 256L
    private const val GITHUB_CALLS = 4

    /** How long a looked-up picture is kept in memory. */
    val PICTURE_AGE: Duration = Duration.ofMinutes(1)
  }

  /** The account [person] committed as, and how it was found. */
  suspend fun account(person: Person): GitHubAccountResponse =
      runInterruptible(Dispatchers.IO) {
        when (val login = accounts.login(person.emails + person.id)) {
          // A link somebody made wins over what the picture machinery found.
          null ->
              person.login?.let { GitHubAccountResponse(it, "email") }
                  ?: avatars.found(person.id)?.let { GitHubAccountResponse(it, "found") }
                  ?: GitHubAccountResponse()
          else -> GitHubAccountResponse(login, "linked")
        }
      }

  /** The account behind [person]. */
  fun login(person: Person): String? =
      accounts.login(person.emails + person.id) ?: person.login ?: avatars.found(person.id)

  /** Give [person] an account, and drop the picture held for them so the next lookup uses it. */
  suspend fun link(root: Path, person: Person, login: String?) {
    // Link before invalidating, so any reload after the drop already sees the new login.
    accounts.link(person.emails + person.id, login)
    // Only this root's entry is dropped; the same person under other roots keeps the old picture
    // until PICTURE_AGE passes.
    pictures.invalidate("$root\n${person.id}")
  }
}
