/*
 * Wraps a plain producer as a suspend function returning its value as Any.
 */
package com.altatix.dashboard

internal class CardPayload<T>(private val payload: () -> T) : suspend () -> Any {
    override suspend fun invoke(): Any = payload() as Any
}
