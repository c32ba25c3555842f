/*
 * Runs a blocking Git history read on the IO dispatcher and reports it to the notifier as running
 * work, which then ends as done, cancelled or failed.
 */
package com.altatix.dashboard

import com.altatix.git.GitCommitStore
import com.altatix.git.GitHistory
import com.altatix.git.GitRepository
import com.altatix.notification.FailureReason
import com.altatix.notification.Link
import com.altatix.notification.Work
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Reads a folder's history through Git, shown as running work while it reads. */
internal class HistoryReader(private val receiver: DefaultDashboardManager) :
    suspend (Path, Long?, String?, GitCommitStore) -> GitHistory? {
    override suspend fun invoke(folder: Path, since: Long?, branch: String?, store: GitCommitStore): GitHistory? {
        // The work starts before the read so it shows while reading, and each exit below closes
        // it.
        val running = receiver.notifier.begin(Work("git-history", "Commit history", folder.toString(), Link.productivity()))
        try {
            // If shared gives no repository, the result is null, and done reports "0 commits."
            return runInterruptible(Dispatchers.IO) { GitRepository.shared(folder)?.use { it.history(since, branch, store) } }
                .also { running.done("${it?.commits?.size ?: 0} commits.") }
        } catch (e: CancellationException) {
            // Cancellation and interruption are marked cancelled, not failed, and are rethrown so
            // the caller still unwinds.
            running.cancelled()
            throw e
        } catch (e: InterruptedException) {
            running.cancelled()
            throw e
        } catch (e: Throwable) {
            // Any other error is recorded with its reason and rethrown to the caller.
            running.failed(FailureReason.of(e))
            throw e
        }
    }
}
