package com.altatix.dashboard

internal class DefaultDashboardManagerSourcesClosure2(private val receiver: DefaultDashboardManager) :
    suspend (DashboardRange) -> Facts {
    override suspend fun invoke(p0: DashboardRange): Facts = receiver.facts(p0)
}
