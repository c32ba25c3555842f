/*
 * Fetches the manager's current code map when invoked, fitting a suspend step that receives a
 * coroutine scope.
 */
package com.altatix.dashboard

import com.altatix.codemap.CodeMap
import kotlinx.coroutines.CoroutineScope

internal class CurrentCodeMap(private val receiver: DefaultDashboardManager) :
    suspend (CoroutineScope) -> CodeMap {
    override suspend fun invoke(scope: CoroutineScope): CodeMap = receiver.codemap.current()
}
