package com.altatix.dashboard

import java.nio.file.Path

internal class DefaultDashboardManagerSourcesClosure(private val receiver: DefaultDashboardManager) :
    () -> Path by receiver::root
