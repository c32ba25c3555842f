/*
 * Filters the counted people by a case-insensitive substring query, caps the result, and reports
 * how many matches were left out.
 */
package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorsResponse
import com.altatix.dashboard.Counted

/**
 * The people in [Counted], optionally narrowed by a query matched against their name,
 * e-mails and login.
 */
object PeopleList {
    const val LIMIT = 50
    const val MAX_LIMIT = 500

    fun of(counted: Counted, query: String = "", limit: Int = LIMIT): AuthorsResponse {
        val wanted = query.trim().lowercase()
        // A blank or whitespace-only query keeps everyone; a missing login never matches.
        val matching = if (wanted.isEmpty()) counted.people else counted.people.filter { p ->
            p.name.lowercase().contains(wanted) ||
                p.emails.any { it.lowercase().contains(wanted) } ||
                p.login?.lowercase()?.contains(wanted) == true
        }
        // Limits below 1 become 1 and above 500 become 500, so 60 matches with limit 50 give
        // hidden 10.
        val shown = matching.take(limit.coerceIn(1, MAX_LIMIT))
        return AuthorsResponse(
            covers = counted.covers,
            you = counted.you,
            authors = shown,
            hidden = matching.size - shown.size,
            total = counted.people.size,
        )
    }
}
