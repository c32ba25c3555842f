/*
 * A file listing that always returns an empty list.
 */
package com.altatix.dashboard.insight

internal class NoFiles : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = emptyList()
}
