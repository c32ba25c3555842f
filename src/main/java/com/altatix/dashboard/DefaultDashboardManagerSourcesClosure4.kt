package com.altatix.dashboard

internal class DefaultDashboardManagerSourcesClosure4(private val receiver: DefaultDashboardManager) :
    suspend (String?, String) -> String? {
    override suspend fun invoke(p0: String?, p1: String): String? = receiver.code(p0, p1)
}
