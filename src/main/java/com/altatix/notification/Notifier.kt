package com.altatix.notification

/** Shows background work while it runs. The host hands a real one in. */
interface Notifier {
    /** Opens [work] as running. */
    fun begin(work: Work): Running

    /** A running work, settled once as done, cancelled or failed. */
    interface Running {
        fun done(summary: String)
        fun cancelled()
        fun failed(reason: FailureReason)
    }

    companion object {
        /** Records nothing. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Running = IDLE
        }

        private val IDLE = object : Running {
            override fun done(summary: String) {}
            override fun cancelled() {}
            override fun failed(reason: FailureReason) {}
        }
    }
}
