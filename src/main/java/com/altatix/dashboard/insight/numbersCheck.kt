package com.altatix.dashboard.insight

/** Binds the numbers check to the problems being collected and the known names. */
internal fun numbersCheck(
    problems: ArrayList<String>,
    known: Set<String>,
): (String, String) -> Boolean = { lo, hi ->
    AuthorReview.numbers(problems, known, lo, hi)
}
