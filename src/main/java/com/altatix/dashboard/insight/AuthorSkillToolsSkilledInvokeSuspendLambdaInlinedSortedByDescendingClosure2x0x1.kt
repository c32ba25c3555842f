package com.altatix.dashboard.insight

/** Orders entries by their count, highest first. */
val AuthorSkillToolsSkilledInvokeSuspendLambdaInlinedSortedByDescendingClosure2x0x1: Comparator<Map.Entry<*, Int>> =
    compareByDescending { it.value }
