package com.altatix.dashboard

import com.altatix.codemap.CodeMap
import kotlinx.coroutines.CoroutineScope

internal class DefaultDashboardManagerFactsMapClosure2x1(private val receiver: DefaultDashboardManager) :
    suspend (CoroutineScope) -> CodeMap {
    override suspend fun invoke(p1: CoroutineScope): CodeMap = receiver.codemap.current()
}
