package com.altatix.dashboard.insight

import com.altatix.git.GitCommit

/** Orders commits by changed lines (added plus removed), biggest first. */
val commitsBySize: Comparator<GitCommit> =
    compareByDescending { it.added + it.removed }
