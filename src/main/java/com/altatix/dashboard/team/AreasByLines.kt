/*
 * Orders team areas by the sum of their by values, largest first.
 */
package com.altatix.dashboard.team

import com.altatix.client.response.dashboard.TeamArea

class AreasByLines : Comparator<TeamArea> {
    override fun compare(a: TeamArea, b: TeamArea): Int = compareValues(b.by.values.sum(), a.by.values.sum())
}
