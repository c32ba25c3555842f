package com.altatix.dashboard.team

internal object TeamOfClosure2x2 : (Int, Int) -> Int {
    override fun invoke(left: Int, right: Int): Int = left + right
}
