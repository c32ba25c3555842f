package com.altatix.client.response.dashboard

/** A fact an insight or answer can cite. */
data class InsightEvidence(
    val kind: String,
    val label: String,
    val detail: String? = null,
    val stat: String? = null,
)
