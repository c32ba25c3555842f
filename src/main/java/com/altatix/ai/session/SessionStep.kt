package com.altatix.ai.session

/** One step of a session as its watcher sees it: `text` (the model's words), `call` or `result`. */
data class SessionStep(val kind: String, val text: String? = null, val tool: String? = null, val detail: String? = null)
