package com.altatix.dashboard.insight

import tools.jackson.databind.JsonNode

/** Tool handler that runs the review's check on the given arguments. */
internal fun submitCheck(review: AuthorReview): suspend (JsonNode) -> String = { args ->
    review.check(args)
}
