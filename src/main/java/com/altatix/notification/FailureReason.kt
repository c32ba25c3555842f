package com.altatix.notification

/** Why a work failed: the error's code when it has one, and its message. */
data class FailureReason(val code: String?, val message: String) {
    companion object {
        /** The code of an error that has a `code` (as DashboardException, AiFailure), and its message's first line or class name. */
        fun of(error: Throwable): FailureReason {
            val code = error.javaClass.methods
                .firstOrNull { it.name == "getCode" && it.parameterCount == 0 && it.returnType == String::class.java }
                ?.let { runCatching { it.invoke(error) as String? }.getOrNull() }
            val message = error.message?.lineSequence()?.firstOrNull()?.takeIf { it.isNotBlank() }
                ?: error.javaClass.simpleName
            return FailureReason(code, message)
        }
    }
}
