/*
 * Forwards a dashboard range to the manager's facts lookup as a suspend function.
 */
package com.altatix.dashboard

internal class FactsSource(private val receiver: DefaultDashboardManager) :
    suspend (DashboardRange) -> Facts {
    override suspend fun invoke(range: DashboardRange): Facts = receiver.facts(range)
}
