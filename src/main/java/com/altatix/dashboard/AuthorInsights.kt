package com.altatix.dashboard

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskSpace
import com.altatix.client.response.dashboard.AuthorInsightsResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.dashboard.insight.AuthorDigest
import com.altatix.dashboard.insight.InsightStore
import com.altatix.dashboard.insight.InsightWriter
import com.altatix.dashboard.insight.StoredInsights
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Service for AI-written insights on one person's work.
 *
 * Stored insights are reused only when the person's fresh digest still has
 * the hash they were written over and the focus prompt is the same.
 *
 * @property sources Supplies the root, store keys, AI settings and states.
 * @property notifier Records one "Insights" entry for each write of new
 *     insights. Each write settles it exactly once.
 * @property clock Reads the time each written copy is stamped with.
 */
internal class AuthorInsights(
    private val sources: AuthorSources,
    internal val cards: DefaultDashboardManager,
    disk: DiskCache?,
    private val notifier: Notifier,
    private val clock: () -> Long,
) {
    /** Where the insights are stored, or absent when no disk cache is given. */
    val space: DiskSpace? = disk?.let(InsightStore.Companion::space)

    private val store = InsightStore(space)

    /** Serializes insight writes. */
    private val writing = Mutex()

    /**
     * The person's stored insights, if any, with their state against a fresh
     * digest.
     */
    suspend fun of(range: DashboardRange, author: String?): AuthorInsightsResponse {
        val root = sources.root()
        val digest = digest(range, author)
        val summary = cards.authorSummary(range, author)
        // The blocking disk read runs on the IO pool and can be interrupted if the caller is
        // cancelled.
        val kept = runInterruptible(Dispatchers.IO) {
            store.get(root.toString(), sources.key(summary.person.id, range))
        }
        // The returned state compares only the hash, not the focus prompt.
        return answer(summary, digest, kept)
    }

    /**
     * Writes the person's insights from a fresh digest, unless the stored ones
     * already match that digest and focus, then returns the stored or newly
     * written copy.
     *
     * @throws DashboardException [code][DashboardException.code] is
     *     `DASHBOARD_INSIGHTS_UNREADABLE` when the model's answer could not be
     *     checked against the facts.
     */
    suspend fun write(range: DashboardRange, author: String?, prompt: String?): AuthorInsightsResponse {
        // AI settings and focus are resolved before any digest or summary work is started.
        val ai = sources.ai("Set up AI in Settings to write insights.")
        val focus = sources.focus(prompt)
        val root = sources.root()
        val digest = digest(range, author)
        val summary = cards.authorSummary(range, author)
        val key = sources.key(summary.person.id, range)
        // The stored copy is read again under the lock, so a caller that waited behind another
        // write reuses that result instead of writing again. Reuse needs both the digest hash and
        // the focus to match.
        val insights = writing.withLock {
            runInterruptible(Dispatchers.IO) { store.get(root.toString(), key) }
                ?.takeIf { it.hash == digest.hash && it.prompt == focus }
                ?: run {
                    val entry = notifier.begin(
                        Work("dashboard-insights", "Insights for ${digest.name}", root.toString(), Link.productivity()),
                    )
                    try {
                        val written = InsightWriter(ai).write(digest, focus)
                            ?: throw DashboardException(
                                code = "DASHBOARD_INSIGHTS_UNREADABLE",
                                message = "The model's answer could not be checked against the facts. Try again.",
                                status = 502,
                            )
                        StoredInsights(
                            hash = digest.hash,
                            headline = written.headline,
                            insights = written.insights,
                            model = ai.settings.lightModel ?: ai.settings.model,
                            writtenAt = clock(),
                            prompt = focus,
                        ).also { entry.done("${it.insights.size} insights.") }
                    } catch (stopped: CancellationException) {
                        // This branch must stay before the Throwable branch, or a cancellation
                        // would be recorded as a failure. The entry is settled, then the
                        // cancellation is rethrown so the caller still stops.
                        entry.cancelled()
                        throw stopped
                    } catch (problem: InterruptedException) {
                        // An interrupt from a blocking step settles the entry as cancelled, like a
                        // coroutine cancellation.
                        entry.cancelled()
                        throw problem
                    } catch (problem: Throwable) {
                        // Any other error, including the unreadable-answer exception above, marks
                        // the entry failed and is rethrown, so nothing is stored.
                        entry.failed(FailureReason.of(problem))
                        throw problem
                    }.also { fresh ->
                        runInterruptible(Dispatchers.IO) {
                            // This runs only when the try yields a value, after the entry is
                            // already marked done.
                            store.put(root.toString(), key, fresh)
                        }
                    }
                }
        }
        return answer(summary, digest, insights)
    }

    /** The view a UI needs to render insights or offer to write them. */
    private fun answer(
        summary: AuthorSummaryResponse,
        digest: AuthorDigest,
        kept: StoredInsights?,
    ): AuthorInsightsResponse =
        AuthorInsightsResponse(
            covers = summary.covers,
            person = summary.person,
            state = sources.state(kept?.let { it.hash == digest.hash }),
            headline = kept?.headline,
            insights = kept?.insights ?: emptyList(),
            model = kept?.model,
            writtenAt = kept?.writtenAt,
            prompt = kept?.prompt,
        )

    /** Gathers the seven parts concurrently. */
    internal suspend fun digest(range: DashboardRange, author: String?): AuthorDigest = coroutineScope {
        // Inside coroutineScope, a failure in any part cancels the others and is thrown from
        // digest. Awaiting in this order does not serialize the parts.
        val summary = async(block = DigestSummary(this@AuthorInsights, range, author))
        val rhythm = async(block = DigestRhythm(this@AuthorInsights, range, author))
        val footprint = async(block = DigestFootprint(this@AuthorInsights, range, author))
        val work = async(block = DigestWork(this@AuthorInsights, range, author))
        val impact = async(block = DigestImpact(this@AuthorInsights, range, author))
        val collaborators =
            async(block = DigestCollaborators(this@AuthorInsights, range, author))
        // This part is gathered for the range alone, whatever the author.
        val people = async(block = DigestPeople(this@AuthorInsights, range))
        AuthorDigest.of(
            summary.await(),
            rhythm.await(),
            footprint.await(),
            work.await(),
            impact.await(),
            collaborators.await(),
            people.await(),
        )
    }
}
