/*
 * Exposes the manager's scopeTag as a function that returns that string.
 */
package com.altatix.dashboard

internal class ScopeSource(private val receiver: DefaultDashboardManager) :
    () -> String by receiver::scopeTag
