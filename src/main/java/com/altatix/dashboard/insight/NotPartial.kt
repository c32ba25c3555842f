/*
 * A suspend check whose answer is always false.
 */
package com.altatix.dashboard.insight

internal class NotPartial : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = false
}
