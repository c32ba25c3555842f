package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.Person
import com.altatix.dashboard.Counted
import com.altatix.git.GitCommit

/**
 * One author's view of a [Counted] tally: [commits] are the commits counted under this person's id,
 * or none if the tally has no entry for them.
 */
class Authored(
    val counted: Counted,
    val person: Person,
) {
    /**
     * Looked up by person id; a person absent from the tally yields an empty list.
     */
    val commits: List<GitCommit> = counted.byAuthor[person.id] ?: emptyList()
}
