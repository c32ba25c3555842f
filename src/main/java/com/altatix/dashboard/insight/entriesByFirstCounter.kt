package com.altatix.dashboard.insight

/** Orders entries by the first counter in their value, highest first. */
val entriesByFirstCounter: Comparator<Map.Entry<*, IntArray>> =
    compareByDescending { it.value[0] }
