package com.altatix.dashboard

internal class DefaultDashboardManagerSourcesClosure5(private val receiver: DefaultDashboardManager) :
    () -> String by receiver::scopeTag
