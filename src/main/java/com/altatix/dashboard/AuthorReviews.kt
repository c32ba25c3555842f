/*
 * Builds and keeps deep AI reviews of one contributor over a dashboard range, and reports on them.
 * A caller of start registers a turn in runningTurns and then starts it. The turn's body calls
 * review, which writes under a single lock, reuses a kept review when its fingerprint and focus
 * still match, and otherwise writes, stores and reports a new one through a notifier job. The of
 * method joins the kept review with the turn still open for it and with the last failed or
 * interrupted turn. The write method starts a turn and waits for its first terminal event.
 */
package com.altatix.dashboard

import com.altatix.ai.AiFailure
import com.altatix.ai.configured
import com.altatix.ai.session.SessionStep
import com.altatix.cache.DiskCache
import com.altatix.cache.DiskSpace
import com.altatix.client.response.dashboard.AgentEvent
import com.altatix.client.response.dashboard.AuthorReviewResponse
import com.altatix.codemap.insight.Keys
import com.altatix.dashboard.author.Authored
import com.altatix.dashboard.insight.AuthorReview
import com.altatix.dashboard.insight.ReviewStore
import com.altatix.dashboard.insight.StoredReview
import com.altatix.dashboard.turn.TurnStore
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs and stores author reviews: the deep read of one contributor over a chosen range.
 * At most one review turn runs per reviewee and range.
 */
internal class AuthorReviews(
    private val sources: AuthorSources,
    private val turns: AuthorTurns,
    /** The durable turn store; null when turns are kept in memory only. */
    private val turnStore: TurnStore?,
    disk: DiskCache?,
    private val notifier: Notifier,
    private val clock: () -> Long,
) {
    /** The disk space reviews are kept in; null when there is no cache. */
    val space: DiskSpace? = disk?.let { ReviewStore.space(it) }
    private val store = ReviewStore(space)
    /**
     * Maps runningKey to the id of the review turn opened for it. An entry is dropped by the
     * turn's close callback only while it still holds that same id.
     */
    private val runningTurns = ConcurrentHashMap<String, String>()
    /**
     * A single lock for the whole instance, so reviews of different people and ranges also wait on
     * each other.
     */
    private val reviewing = Mutex()

    /** The saved review, the turn still running for it, and the last turn that failed or was interrupted. */
    suspend fun of(range: DashboardRange, author: String?): AuthorReviewResponse {
        // Store reads run on the IO pool.
        val root = sources.root()
        val all = sources.facts(range)
        val who = sources.authored(all.counted, author)
        val kept = runInterruptible(Dispatchers.IO) {
            store.get(root.toString(), sources.key(who.person.id, range))
        }
        // A stale entry whose turn is no longer open counts as nothing running.
        val running = runningTurns[runningKey(range, who.person.id)]?.takeIf(turns::isOpen)
        // A failed or interrupted turn shows only while nothing runs and when it is not older than the kept review.
        val last = runCatching {
            // A turn store that is absent, or a read that throws, leaves last null, and the
            // response is still built.
            runInterruptible(Dispatchers.IO) { turnStore?.latest(root.toString(), REVIEW_TURN, who.person.id, range.id) }
        }.getOrNull()?.takeIf {
            // For example, with a review written at 1000, a turn that failed after starting at 900
            // is hidden, while one that started at 1000 or later shows.
            running == null &&
                (it.state == "interrupted" || it.state == "failed") &&
                (kept == null || it.startedAt >= kept.writtenAt)
        }
        return answer(all, who, kept).copy(
            turnId = running,
            turnState = last?.state,
            lastTurnId = last?.id,
        )
    }

    suspend fun write(range: DashboardRange, author: String?, prompt: String?, fresh: Boolean): AuthorReviewResponse {
        val started = start(range, author, prompt, fresh)
        // Takes the first event of type review or error. A missing flow, or one that ends without
        // such an event, becomes DASHBOARD_NO_TURN.
        val terminal = turns.follow(started)?.map { it.second }
            ?.firstOrNull { it.type == "review" || it.type == "error" }
            ?: throw DashboardException("DASHBOARD_NO_TURN", "The review ended without an answer.", 502)
        terminal.review?.let { return it }
        val error = terminal.error ?: throw DashboardException("DASHBOARD_NO_ANSWER", "The review ended without an answer.", 502)
        // Codes that start with AI_ are rethrown as AiFailure, DASHBOARD_BAD_QUESTION maps to
        // status 400, and every other code maps to 502.
        throw when {
            error.code.startsWith("AI_") -> AiFailure(error.code, error.message)
            else -> DashboardException(error.code, error.message, if (error.code == "DASHBOARD_BAD_QUESTION") 400 else 502)
        }
    }

    suspend fun start(range: DashboardRange, author: String?, prompt: String?, fresh: Boolean): String {
        // Fails early when AI is not set up.
        sources.ai("Set up AI in Settings to run a deep review.")
        // The trimmed focus is measured, and a null prompt counts as length 0.
        if ((prompt?.trim()?.length ?: 0) > AuthorSources.MAX_FOCUS) {
            throw DashboardException("DASHBOARD_BAD_QUESTION", "A focus is a line or two: at most 500 characters.", 400)
        }
        val who = sources.authored(sources.facts(range).counted, author).person.id
        val key = runningKey(range, who)
        var started: String? = null
        // compute runs atomically for the key. If a turn is still open there, its id is returned
        // and started stays null, so nothing new is started. Otherwise a new turn is opened, its
        // id is stored, and its body runs review with the turn's step sink.
        val id = runningTurns.compute(key) { _, existing ->
            existing?.takeIf(turns::isOpen)
                ?: turns.open(REVIEW_TURN, who, sources.root().toString(), range.id, { id -> runningTurns.remove(key, id) }) {
                    AgentEvent(type = "review", review = review(range, author, prompt, fresh, it))
                }.also { started = it }
        }!!
        // The turn is started only after it is registered as running.
        started?.let(turns::start)
        // Callers that arrive while a turn is open get the id of that same turn.
        return id
    }

    internal suspend fun review(
        range: DashboardRange,
        author: String?,
        prompt: String?,
        fresh: Boolean,
        watching: suspend (SessionStep) -> Unit,
    ): AuthorReviewResponse {
        // Checked again here because the turn's body reaches review without going through start.
        val ai = sources.ai("Set up AI in Settings to run a deep review.")
        val focus = sources.focus(prompt)
        val root = sources.root()
        val all = sources.facts(range)
        val who = sources.authored(all.counted, author)
        val key = sources.key(who.person.id, range)
        val chosen = ai.configured()
        // One review is written at a time.
        val reviewed = reviewing.withLock {
            // The fingerprint and the store read happen under the lock, so a review written by a
            // turn that held the lock earlier is seen and reused.
            val hash = reviewHash(all, who)
            val kept = runInterruptible(Dispatchers.IO) { store.get(root.toString(), key) }
            // A kept review of the same facts and focus stands unless a fresh one is asked for.
            if (!fresh && kept != null && kept.hash == hash && kept.prompt == focus) {
                return@withLock kept
            }
            // A durable notifier job is begun only when a new review is really written, and not
            // when a kept one is reused.
            val job = notifier.begin(
                Work(
                    type = "dashboard-review",
                    title = "Deep review of ${who.person.name}",
                    repository = root.toString(),
                    link = Link.productivity(),
                    durable = true,
                ),
            )
            // A null answer from AuthorReview.write fails the job as DASHBOARD_NO_ANSWER, and
            // nothing is stored.
            val built = try {
                val answer = AuthorReview(chosen, ai, sources.tools(root, all, who.person), watching)
                    .write(focus)
                    ?: throw DashboardException(
                        "DASHBOARD_NO_ANSWER",
                        "The review did not stand: too little of it could be proven. Run it again.",
                        502,
                    )
                // writtenAt comes from the injected clock, and of compares it with a turn's
                // startedAt.
                StoredReview(
                    hash = hash,
                    headline = answer.headline,
                    dimensions = answer.dimensions,
                    limits = answer.limits,
                    looked = answer.looked,
                    commitsRead = answer.commitsRead,
                    model = chosen.settings.model,
                    writtenAt = clock(),
                    prompt = focus,
                    level = answer.level,
                ).also { stored ->
                    job.done("${stored.dimensions.sumOf { it.findings.size }} findings, ${stored.commitsRead} commits read.")
                }
            } catch (failed: CancellationException) {
                // Cancellation and interruption mark the job cancelled rather than failed, and are
                // rethrown so the turn stops.
                job.cancelled()
                throw failed
            } catch (failed: InterruptedException) {
                job.cancelled()
                throw failed
            } catch (failed: Throwable) {
                job.failed(FailureReason.of(failed))
                throw failed
            }
            // The store is written only after a review succeeds, so a failure leaves the previous
            // kept review in place.
            runInterruptible(Dispatchers.IO) { store.put(root.toString(), key, built) }
            built
        }
        return answer(all, who, reviewed)
    }

    /**
     * The repository root is joined to the store key, so the same person and range in two roots
     * run as separate turns.
     */
    private fun runningKey(range: DashboardRange, person: String): String =
        sources.root().toString() + '\n' + sources.key(person, range)

    /**
     * sources.state gets null when nothing is kept, true when the kept fingerprint matches the
     * current facts, and false when it is stale. With no kept review, the lists are empty and
     * commitsRead is 0.
     */
    private fun answer(all: Facts, who: Authored, kept: StoredReview?) =
        AuthorReviewResponse(
            covers = all.counted.covers,
            person = who.person,
            state = sources.state(kept?.let { it.hash == reviewHash(all, who) }),
            headline = kept?.headline,
            dimensions = kept?.dimensions ?: emptyList(),
            limits = kept?.limits ?: emptyList(),
            looked = kept?.looked ?: emptyList(),
            commitsRead = kept?.commitsRead ?: 0,
            model = kept?.model,
            reviewedAt = kept?.writtenAt,
            prompt = kept?.prompt,
            level = kept?.level,
        )

    /** The author's commits and rework tally, folded to one fingerprint. */
    private fun reviewHash(all: Facts, who: Authored): String {
        val t = all.rework.tally(who.person.id)
        // Fields are joined with a bar, for example "abc|12|400|30|5|2" for first commit abc, 12
        // commits and tallies 400, 30, 5 and 2. A new first commit or any change in a tally
        // changes the hash.
        return Keys.sha("${who.commits.firstOrNull()?.sha}|${who.commits.size}|${t.written}|${t.reworked}|${t.fixed}|${t.aiCommits}")
    }

    /**
     * REVIEW_TURN names the kind both when a turn is opened and when of looks up the latest turn
     * in the turn store.
     */
    companion object {
        /** The kind of turn reviews run as in the turn store. */
        const val REVIEW_TURN = "review"
    }
}
