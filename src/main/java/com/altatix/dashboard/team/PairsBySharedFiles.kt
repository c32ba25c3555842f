/*
 * Orders team pairs by sharedFiles, most first; other fields are ignored.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamPair

class PairsBySharedFiles : Comparator<TeamPair> {
    override fun compare(a: TeamPair, b: TeamPair): Int = compareValues(b.sharedFiles, a.sharedFiles)
}
