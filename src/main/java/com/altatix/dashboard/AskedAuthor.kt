/*
 * Exposes the manager's asked as a function from an optional author string.
 */
package com.altatix.dashboard

internal class AskedAuthor(private val receiver: DefaultDashboardManager) :
    (String?) -> String by receiver::asked
