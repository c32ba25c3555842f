/*
 * Exposes the manager's root as a function that returns that Path.
 */
package com.altatix.dashboard

import java.nio.file.Path

internal class RootSource(private val receiver: DefaultDashboardManager) :
    () -> Path by receiver::root
