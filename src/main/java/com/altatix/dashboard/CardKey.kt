package com.altatix.dashboard

import java.time.LocalDate

/**
 * What a card's data is keyed by: the same key finds the same data again.
 */
internal data class CardKey(
    val root: String,
    val head: String?,
    val since: Long?,
    val day: LocalDate,
    val you: String?,
    val map: String?,
    val card: String,
    val asked: String = "",
)
