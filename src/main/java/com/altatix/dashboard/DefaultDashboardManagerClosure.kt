package com.altatix.dashboard

internal object DefaultDashboardManagerClosure : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
