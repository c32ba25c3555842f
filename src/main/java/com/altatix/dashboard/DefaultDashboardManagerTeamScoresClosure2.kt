package com.altatix.dashboard

internal class DefaultDashboardManagerTeamScoresClosure2(private val receiver: DefaultDashboardManager) :
    (String?) -> String by receiver::asked
