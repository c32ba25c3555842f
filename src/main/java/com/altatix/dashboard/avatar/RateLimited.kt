package com.altatix.dashboard.avatar

/**
 * GitHub refused the unauthenticated lookup because the anonymous rate limit is spent until [until].
 */
class RateLimited(val until: Long) : RuntimeException("GitHub's anonymous rate limit is spent until $until.")
