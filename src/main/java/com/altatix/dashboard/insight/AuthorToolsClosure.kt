package com.altatix.dashboard.insight

internal class AuthorToolsClosure : suspend () -> List<String> {
    override suspend fun invoke(): List<String> = emptyList()
}
