package com.altatix.dashboard.insight

import com.altatix.ai.session.SessionStep

/** Session step callback that ignores every step. */
internal val ignoreSteps: suspend (SessionStep) -> Unit = { _ -> }
