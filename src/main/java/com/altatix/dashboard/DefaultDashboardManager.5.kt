package com.altatix.dashboard

import com.altatix.cache.MemoryCache
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.review.Rework
import com.altatix.dashboard.review.Scores
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class DefaultDashboardManager(
    private val projectRoot: Path,
    private val graphs: GraphSource,
    private val client: CentralClient?,
    private val scope: CoroutineScope,
    private val authors: Authors = Authors(),
    private val config: DashboardConfig = DashboardConfig(),
    private val hub: ChangeHub? = null,
) : DashboardManager, AutoCloseable {
    private val cards: MemoryCache<CardKey, Any> =
        scope.cache(ttl = config.recompute, clock = config.clock)
    private val lineages = Lineages(quota = config.lineages, clock = config.clock)
    private val people = PeoplePictures(client, config.clock, config.avatarCapacity, config.avatarTtl)

    internal suspend fun facts(range: DashboardRange): Facts = coroutineScope {
        val map = async(block = DefaultDashboardManagerFactsMapClosure2x1(this@DefaultDashboardManager))
        val counted = counted(range)
        val ready = map.await()
        val lineage = lineages.of(scope(), counted)
        // The map bit carries identity, not just the snapshot id.
        val mapId = ready.snapshot + "#" + System.identityHashCode(ready)
        kept(key(counted, mapId, "facts", "")) {
            val rework = Rework(counted, lineage, ready)
            Facts(counted, ready, mapId, lineage, rework, Scores(counted, ready, rework))
        }
    }

    /** The author name trimmed and lower-cased; empty when absent. */
    internal fun asked(author: String?): String = author?.trim()?.lowercase().orEmpty()

    /** Resolves the author among the counted people; throws when no one matches. */
    internal fun authored(counted: Counted, author: String?): Authored {
        val person = counted.person(who(counted, author))
            ?: throw DashboardException("DASHBOARD_NO_AUTHOR", "No one committed in this range.", 404)
        return Authored(counted, person)
    }

    /** Bare names resolve by login first, then by name compared on letters and digits only. */
    private fun who(counted: Counted, author: String?): String? {
        val requested = author?.trim()?.removePrefix("@").orEmpty()
        if (requested.isEmpty() || '@' in requested || requested.startsWith("name:")) return author
        if (counted.authors.resolve(requested) != null) return author
        val login = requested.lowercase()
        counted.people.firstOrNull { people.login(it)?.lowercase() == login }?.id?.let { return it }
        // Fall back on the name with everything but letters and digits dropped.
        return counted.people.firstOrNull { it.name.squashed() == login.squashed() }?.id ?: author
    }

    private fun String.squashed() = lowercase().filter(Char::isLetterOrDigit)

    private suspend fun <T> plain(
        card: String,
        range: DashboardRange,
        asked: String = "",
        payload: (Counted) -> T,
    ): T {
        val counted = counted(range)
        return kept(key(counted, null, card, asked)) { payload(counted) }
    }

    private suspend fun <T> mapped(
        card: String,
        range: DashboardRange,
        asked: String = "",
        payload: (Counted, CodeMap) -> T,
    ): T = coroutineScope {
        val map = async(block = DefaultDashboardManagerMappedMapClosure2x1(this@DefaultDashboardManager))
        val counted = counted(range)
        val ready = map.await()
        val mapId = ready.snapshot + "#" + System.identityHashCode(ready)
        kept(key(counted, mapId, card, asked)) { payload(counted, ready) }
    }

    private fun key(counted: Counted, map: String?, card: String, asked: String) = CardKey(
        counted.history.branch.orEmpty() + "@" + root() + "#" +
            counted.covers.repositories.joinToString(","),
        counted.history.head,
        counted.history.since,
        counted.day(counted.now),
        counted.you,
        map,
        card,
        asked,
    )

    private suspend fun <T> kept(key: CardKey, payload: () -> T): T =
        cards.get(key, DefaultDashboardManagerKeptClosure2(payload)) as T
}
