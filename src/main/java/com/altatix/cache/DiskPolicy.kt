package com.altatix.cache

import java.time.Duration

/** An entry of a [DiskSpace] unread for [idle] is removed. */
data class DiskPolicy(val idle: Duration)
