/*
 * Supplies the current wall-clock time in epoch milliseconds as a function.
 */
package com.altatix.dashboard

internal object SystemTime : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
