/*
 * A lookup that answers null for any string it is given.
 */
package com.altatix.dashboard.insight

internal class NoDiskFile : suspend (String) -> String? {
    override suspend fun invoke(value: String): String? = null
}
