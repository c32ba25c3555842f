/*
 * Adapts CodeAge.of into a (Counted, CodeMap) function that builds the age response.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseAgeResponse
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.chart.CodeAge

internal class AgeCard(private val receiver: CodeAge) :
    (Counted, CodeMap) -> CodebaseAgeResponse by receiver::of
