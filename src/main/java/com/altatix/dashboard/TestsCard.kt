/*
 * Exposes TestsWithChange.of as a (Counted, CodeMap) function that produces the tests card.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseTestsResponse
import com.altatix.codemap.CodeMap

internal class TestsCard(private val receiver: TestsWithChange) :
    (Counted, CodeMap) -> CodebaseTestsResponse by receiver::of
