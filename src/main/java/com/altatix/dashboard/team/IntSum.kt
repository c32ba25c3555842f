/*
 * Adds two Ints; a sum past Int.MAX_VALUE wraps negative.
 */
package com.altatix.dashboard.team

internal object IntSum : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
