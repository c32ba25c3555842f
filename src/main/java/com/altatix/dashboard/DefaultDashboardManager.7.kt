package com.altatix.dashboard

import com.altatix.cache.MemoryCache
import com.altatix.git.GitHistory
import com.altatix.git.GitHistoryCache
import com.altatix.git.GitRepository
import com.altatix.git.GitScope
import com.altatix.git.GitUser
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible

// This file shows one part of the DefaultDashboardManager class. This part builds the
// counted summary for a dashboard range and closes the manager.
// Members used here but declared elsewhere in the class:
//   private val CARD_IDLE: Duration
//   private val ME_AGE: Duration
//   private val COMMIT_KINDS: Set<String>
//   fun branchOf(path: Path, repository: GitRepository, list: List<*>? = null, s: String? = null): String?
//   fun root(): Path
//   private suspend fun scope(): GitScope
//   private class CountedKey(...)
public class DefaultDashboardManager(
  private val clock: () -> Long,
  public val zone: ZoneId,
  private val user: (Path) -> GitUser?,
  private val scope: CoroutineScope,
) : DashboardManager, AutoCloseable {
  private val histories: GitHistoryCache = GitHistoryCache { folder ->
    GitRepository.shared(folder)?.use { it.remoteUrl() }
  }

  private val counteds: MemoryCache<CountedKey, Counted> = MemoryCache(CARD_IDLE, clock)

  private val mes: MemoryCache<String, Me> = MemoryCache(ME_AGE, clock)

  /** The configured Git identity, cached per folder; `null` when there is none. */
  private class Me(val user: GitUser?)

  private suspend fun counted(range: DashboardRange): Counted {
    val root = root()
    val scope: GitScope = scope()
    val now = clock()
    val since = range.since(now, zone)
    val read = scope.parts.mapNotNull { part ->
      val branch = runInterruptible(Dispatchers.IO) {
        GitRepository.shared(part.folder)?.use { branchOf(part.folder, it) }
      }
      histories.history(part.folder, since, branch)?.under(part.dir)?.let { part to it }
    }
    if (read.isEmpty()) {
      throw DashboardException(
        "DASHBOARD_NOT_A_REPOSITORY",
        "This folder holds no Git repository, so there is no history to count.",
      )
    }
    val history = GitHistory.merged(read.map { it.second })
    // Which part each commit came from, only needed when several parts are merged.
    val origins = if (read.size < 2) {
      emptyMap()
    } else {
      read.flatMap { (part, h) -> h.commits.map { it.sha to part.dir } }.toMap()
    }
    val first = scope.parts.first().folder
    val me = mes.get(first.toString()) {
      // A failing identity lookup counts as no identity.
      val user = runInterruptible(Dispatchers.IO) {
        runCatching { this@DefaultDashboardManager.user(first) }.getOrNull()
      }
      Me(user)
    }.user
    val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val key = CountedKey(
      "${history.branch ?: ""}@$root#${scope.id}",
      history.head,
      since,
      day,
      me?.email,
    )
    return counteds.get(
      key,
      DefaultDashboardManagerCountedClosure2(history, range, now, this, me, origins, scope, read),
    )
  }

  override fun close() {
    scope.cancel()
  }
}
