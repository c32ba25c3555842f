package com.altatix.dashboard.insight

internal class AuthorToolsClosure2 : suspend (String) -> String? {
    override suspend fun invoke(value: String): String? = null
}
