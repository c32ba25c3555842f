package com.altatix.notification

/** A piece of background work shown while it runs; a [durable] one stays listed once settled. */
data class Work(val type: String, val title: String, val repository: String, val link: Link, val durable: Boolean = false)
