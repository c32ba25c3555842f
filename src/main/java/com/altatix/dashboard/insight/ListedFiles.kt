package com.altatix.dashboard.insight

/** A reference to [AuthorTools.listed] bound to [receiver]. */
internal class ListedFiles(private val receiver: AuthorTools) : suspend () -> List<String> {
    /**
     * Calls listed on every invocation; nothing is kept between calls.
     */
    override suspend fun invoke(): List<String> = receiver.listed()
}
