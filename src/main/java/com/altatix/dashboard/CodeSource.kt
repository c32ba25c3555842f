/*
 * Forwards an optional commit SHA and a path to the manager's code lookup.
 */
package com.altatix.dashboard

internal class CodeSource(private val receiver: DefaultDashboardManager) :
    suspend (String?, String) -> String? {
    override suspend fun invoke(sha: String?, path: String): String? = receiver.code(sha, path)
}
