/*
 * Exposes the manager's authored as a function of Counted and an optional author.
 */
package com.altatix.dashboard

import com.altatix.dashboard.author.Authored

internal class AuthoredSource(private val receiver: DefaultDashboardManager) :
    (Counted, String?) -> Authored by receiver::authored
