package com.altatix.dashboard.avatar

import com.altatix.client.Json

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Remembers which GitHub login each commit email belongs to, keyed by lowercased email. */
public class GitHubAccounts(
    /** Backing file for the pairs, or null to keep them in memory only. */
    private val file: Path?,
) {
    // Cached pairs; null until first read.
    private val current = AtomicReference<Map<String, String>?>(null)

    // Serializes writers.
    private val writing = Mutex()

    /** The login of the first of [emails] that has one, or null when none does. */
    public fun login(emails: Collection<String>): String? {
        val accounts = read()
        // The earliest email in iteration order wins, and matching ignores case.
        emails.forEach { email -> accounts[email.lowercase(Locale.ROOT)]?.let { return it } }
        return null
    }

    /** Links [emails] to [login], or removes their links when [login] is null. */
    public suspend fun link(emails: Collection<String>, login: String?): Unit = writing.withLock {
        // NonCancellable lets a started write finish, so the file and cache stay in step if the
        // caller is cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            val next = read().toMutableMap()
            emails.map { it.lowercase(Locale.ROOT) }.forEach {
                if (login == null) {
                    next.remove(it)
                } else {
                    next[it] = login
                }
            }
            // The file is written before the cache is set, so a failed write throws and leaves the
            // cache unchanged.
            file?.let { write(it, next) }
            current.set(next)
        }
    }

    // The backing file's shape.
    public data class Saved(val accounts: Map<String, String> = emptyMap())

    private fun read(): Map<String, String> {
        current.get()?.let { return it }
        // A file that's absent or unreadable reads as the empty record.
        val loaded = file?.takeIf(Files::isRegularFile)
            ?.let { runCatching { Json.mapper.readValue(Files.readString(it), Saved::class.java).accounts }.getOrNull() }
            ?: emptyMap()
        // Only stored if nothing was cached meanwhile.
        current.compareAndSet(null, loaded)
        return loaded
    }

    private fun write(file: Path, accounts: Map<String, String>) {
        // Keys are written sorted, through a temp file moved into place atomically.
        Files.createDirectories(file.parent)
        val temp = Files.createTempFile(file.parent, "github-accounts-", ".tmp")
        try {
            Files.writeString(temp, Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(Saved(accounts.toSortedMap())))
            // Readers of the file see the old or the new contents, never a partial write.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temp path is gone, so this only clears what a failed
            // write left.
            Files.deleteIfExists(temp)
        }
    }

    public companion object {
        // 1 to 39 alphanumerics, with single hyphens only between them.
        private val LOGIN = Regex("^[A-Za-z0-9](?:[A-Za-z0-9]|-(?=[A-Za-z0-9])){0,38}$")

        /**
         * For example "a-b" passes, while "-a", "a-" and "a--b" fail.
         */
        public fun valid(login: String): Boolean = LOGIN.matches(login)
    }
}
