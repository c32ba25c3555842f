package com.altatix.dashboard.insight

import com.altatix.ai.session.SessionStep

/** Session step callback that ignores every step. */
internal val AuthorReviewClosure: suspend (SessionStep) -> Unit = { _ -> }
