package com.altatix.dashboard.team

internal object TeamAreaLanguagesClosure1x1x2 : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
