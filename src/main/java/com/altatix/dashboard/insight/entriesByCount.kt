package com.altatix.dashboard.insight

/** Orders entries by their count, highest first. */
val entriesByCount: Comparator<Map.Entry<*, Int>> =
    compareByDescending { it.value }
