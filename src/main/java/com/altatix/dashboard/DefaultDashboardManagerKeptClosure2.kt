package com.altatix.dashboard

internal class DefaultDashboardManagerKeptClosure2<T>(private val payload: () -> T) : suspend () -> Any {
    override suspend fun invoke(): Any = payload() as Any
}
