package com.altatix.dashboard.avatar

/** Thrown when GitHub could not be reached. */
public class AvatarUnavailable(cause: Throwable) : RuntimeException("GitHub could not be reached.", cause)
