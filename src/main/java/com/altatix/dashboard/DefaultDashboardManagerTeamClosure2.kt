package com.altatix.dashboard

internal class DefaultDashboardManagerTeamClosure2(private val receiver: DefaultDashboardManager) :
    (String?) -> String by receiver::asked
