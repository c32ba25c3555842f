package com.altatix.dashboard.insight

/** Orders entries by the first counter in their value, highest first. */
val AuthorSkillToolsSkilledInvokeSuspendInlinedSortedByDescendingClosure7x1: Comparator<Map.Entry<*, IntArray>> =
    compareByDescending { it.value[0] }
