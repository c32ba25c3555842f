package com.altatix.dashboard.insight

internal class AuthorToolsClosure3 : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = false
}
