/*
 * Exposes the chart package's Treemap.of as a (Counted, CodeMap) function that produces the
 * treemap card.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseTreemapResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.chart.Treemap

internal class TreemapCard(private val receiver: Treemap) :
    (Counted, CodeMap) -> CodebaseTreemapResponse by receiver::of
