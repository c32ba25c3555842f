/*
 * Exposes Ownership.of as a (Counted, CodeMap) function that builds the ownership card.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CodebaseOwnershipResponse
import com.altatix.codemap.CodeMap

internal class OwnershipCard(private val receiver: Ownership) :
    (Counted, CodeMap) -> CodebaseOwnershipResponse by receiver::of
