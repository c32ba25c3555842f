/*
 * Defines the exception thrown to refuse a dashboard request, pairing one of the companion's code
 * strings with a message and a status that stays 409 unless the thrower passes another.
 */
package com.altatix.dashboard

/**
 * A dashboard refusal, carrying a status, a code and a message.
 */
class DashboardException(
    val code: String,
    override val message: String,
    val status: Int = 409,
) : RuntimeException(message) {

    /**
     * Each code is its constant's name prefixed with DASHBOARD_, so every code here is distinct.
     */
    companion object {
        const val NOT_A_REPOSITORY = "DASHBOARD_NOT_A_REPOSITORY"
        const val UNKNOWN_RANGE = "DASHBOARD_UNKNOWN_RANGE"
        const val UNKNOWN_CARD = "DASHBOARD_UNKNOWN_CARD"
        const val UNKNOWN_BRANCH = "DASHBOARD_UNKNOWN_BRANCH"
        const val NO_AUTHOR = "DASHBOARD_NO_AUTHOR"
        const val INSIGHTS_UNREADABLE = "DASHBOARD_INSIGHTS_UNREADABLE"
        const val NO_TURN = "DASHBOARD_NO_TURN"
        const val NO_COMMIT = "DASHBOARD_NO_COMMIT"
        const val BAD_QUESTION = "DASHBOARD_BAD_QUESTION"
        const val NO_ANSWER = "DASHBOARD_NO_ANSWER"
        const val BAD_LOGIN = "DASHBOARD_BAD_LOGIN"
        const val TOO_MANY = "DASHBOARD_TOO_MANY"
    }
}
