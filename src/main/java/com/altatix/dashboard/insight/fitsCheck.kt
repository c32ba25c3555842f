package com.altatix.dashboard.insight

/** Binds the fits check to the problems being collected. */
internal fun fitsCheck(
    problems: ArrayList<String>,
): (String, String, Int) -> Boolean = { lo, hi, value ->
    AuthorReview.fits(problems, lo, hi, value)
}
