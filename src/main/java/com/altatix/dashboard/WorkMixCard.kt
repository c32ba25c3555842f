/*
 * Exposes the chart package's WorkMix.of as a (Counted, CodeMap) function that produces the
 * work-mix card.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseWorkMixResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.chart.WorkMix

internal class WorkMixCard(private val receiver: WorkMix) :
    (Counted, CodeMap) -> CodebaseWorkMixResponse by receiver::of
