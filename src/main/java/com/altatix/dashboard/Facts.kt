package com.altatix.dashboard

import com.altatix.codemap.CodeMap
import com.altatix.dashboard.review.Rework
import com.altatix.dashboard.review.Scores
import com.altatix.git.GitRemoval

/** Everything a metric might need. */
internal class Facts(
    val counted: Counted,
    val map: CodeMap,
    val mapId: String,
    /** Our commits' own file lineage. */
    val lineage: Map<String, List<GitRemoval>?>,
    val rework: Rework,
    val scores: Scores,
)
