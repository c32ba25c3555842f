package com.altatix.notification

/** Where a notification leads in the app. */
data class Link(val route: String) {
    companion object {
        fun productivity(): Link = Link("/productivity")
    }
}
