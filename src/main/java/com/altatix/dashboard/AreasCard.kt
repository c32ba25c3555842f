/*
 * Exposes Areas.of as a (Counted, CodeMap) function for the areas card.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseAreasResponse
import com.altatix.codemap.CodeMap

internal class AreasCard(private val receiver: Areas) :
    (Counted, CodeMap) -> CodebaseAreasResponse by receiver::of
