/*
 * Checks each codebase-wide card of the dashboard against the test repository's main branch, over
 * the ALL or MONTH range. The cards covered are branches, pulse, hot spots, areas, ownership,
 * tests, contributors, rhythm, quadrant, coupling, treemap, age, risk, work mix and commit sizes.
 * Every test except the branch test reads TestRepository.shared. Choosing a branch changes what
 * later calls count, so the branch test uses its own manager.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.AgeBucket
import com.altatix.dashboard.DashboardRange.ALL
import com.altatix.dashboard.DashboardRange.MONTH
import com.altatix.dashboard.TestRepository.MAIN
import com.altatix.dashboard.TestRepository.STORE
import com.altatix.dashboard.TestRepository.TEXT
import com.altatix.dashboard.TestRepository.UTIL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The codebase cards over the test repository's `main`, its 12 commits by 4 people. */
class CodebaseCardsTest {
    private val dashboard = TestRepository.shared

    @Test
    fun branchesListTheDefaultFirstAndChoosingOneCountsItsCommits() = test {
        val own = TestRepository.manager()
        assertEquals(listOf("main", "feature/export", "twins"), own.branches().branches)
        val chosen = own.chooseBranch("feature/export")
        assertEquals("feature/export", chosen.current)
        assertEquals("main", chosen.checkedOut)
        assertEquals(13, own.pulse(ALL).commits)
        assertEquals("main", own.chooseBranch(null).current)
        assertEquals(12, own.pulse(ALL).commits)
    }

    @Test
    fun pulseCountsWeeksAndJoinsOnePersonsTwoAddresses() = test {
        val pulse = dashboard.pulse(ALL)
        // The eight weekly points add up to the 12 commits (2+1+2+2+1+2+2+0), and five addresses
        // still count as 4 authors.
        assertEquals(listOf(12, 4, 67, 8, 7), listOf(pulse.commits, pulse.authors, pulse.added, pulse.removed, pulse.files))
        assertEquals("week", pulse.bucket)
        assertEquals(listOf(2, 1, 2, 2, 1, 2, 2, 0), pulse.points.map { it.commits })
        // The week of 10 March holds Alice's commits from both of her addresses: one person.
        assertEquals(1, pulse.points[6].people)
    }

    @Test
    fun hotSpotsRankByChurnFanInAndSizeWithTheRenamedFileUnderItsNewPath() = test {
        val spots = dashboard.hotSpots(ALL, 15).spots
        assertEquals(listOf(STORE, UTIL, MAIN, TEXT), spots.map { it.path })
        // Scores fall 130, 70, 45 and 24 in rank order, and the renamed file appears only under
        // its new path.
        assertEquals(listOf(130L, 70L, 45L, 24L), spots.map { it.score })
        assertEquals(3, spots.last().changes)
        assertEquals(2, spots.last().authors)
    }

    @Test
    fun areasCountEachCommitOncePerArea() = test {
        val areas = dashboard.areas(ALL)
        // Each commit counts once per area it touches, so src/app holds 11 of the 12 commits.
        // There are 8 buckets, one for each of the pulse's eight weeks.
        assertEquals(listOf("src/app" to 11, "docs" to 2, "src/test" to 2), areas.areas.map { it.id to it.commits })
        assertEquals(3, areas.areas.first().authors)
        assertEquals(8, areas.buckets.size)
    }

    @Test
    fun ownershipNamesTheTopAuthorAndTheAreasOnlyOneTouched() = test {
        val owners = dashboard.ownership(MONTH)
        // Over MONTH, two areas were touched by a single author. In src/app the owner's 60 is 3 of
        // its 5 commits.
        assertEquals(2, owners.soloAreas)
        val app = owners.areas.single { it.id == "src/app" }
        assertEquals(listOf(5, 3), listOf(app.commits, app.authors))
        assertEquals("Alice Smith" to 60, app.owner to app.ownerShare)
        assertEquals(TestRepository.ALICE.email, app.ownerId)
    }

    @Test
    fun testsCountCodeCommitsThatAlsoChangeATest() = test {
        val tests = dashboard.tests(ALL)
        // share 18 is the 2 commits with tests out of the 11 with code, rounded.
        assertEquals(listOf(11, 2, 18), listOf(tests.withCode, tests.withTests, tests.share))
        assertEquals(listOf("src/app"), tests.areas.map { it.id })
    }

    @Test
    fun contributorsGiveTheBusiestASeriesAndCountTheRest() = test {
        val contributors = dashboard.contributors(ALL, 2)
        assertEquals(listOf("Alice Smith", "Bob Jones"), contributors.contributors.map { it.person.name })
        // With a limit of 2, the two busiest authors get weekly series and the other two are only
        // counted. The totals equal the pulse's weekly counts.
        assertEquals(2, contributors.others)
        assertEquals(listOf(1, 1, 1, 0, 1, 0, 2, 0), contributors.contributors.first().commits)
        assertEquals(listOf(2, 1, 2, 2, 1, 2, 2, 0), contributors.totals)
    }

    @Test
    fun rhythmReadsDaysAndHoursOfTheCommits() = test {
        val rhythm = dashboard.rhythm(ALL)
        assertEquals(0, rhythm.busiestDay)
        assertEquals(10, rhythm.busiestHour)
        assertEquals(8, rhythm.weekend)
        // cells is indexed by day and then hour, so [5][17] is one commit at hour 17 on the sixth
        // row.
        assertEquals(1, rhythm.cells[5][17])
    }

    @Test
    fun quadrantPutsTheMostChangedFirst() = test {
        val quadrant = dashboard.quadrant(ALL)
        // This order differs from hot spots because files are ranked by change count here. The
        // medians are 5 changes and 8 lines.
        assertEquals(listOf(STORE, MAIN, UTIL, TEXT), quadrant.files.map { it.path })
        assertEquals(5 to 8, quadrant.medianChanges to quadrant.medianLines)
    }

    @Test
    fun couplingKeepsOnlyPairsWithoutAnImportBetweenThem() = test {
        val coupling = dashboard.coupling(ALL, 0)
        assertEquals(1, coupling.total)
        val pair = coupling.pairs.single()
        assertEquals(listOf(STORE, UTIL), listOf(pair.a, pair.b))
        // A strength of 60 is 3 changes made together out of 5 changes to each file.
        assertEquals(listOf(3, 5, 5, 60), listOf(pair.together, pair.changesA, pair.changesB, pair.strength))
    }

    @Test
    fun treemapSizesAreasByTheirCodeLines() = test {
        val treemap = dashboard.treemap(ALL)
        val app = treemap.areas.single()
        // Only src/app holds code lines: 37 lines over 4 files. All 8 of the pulse's removed lines
        // fall in it, and it has no parent.
        assertEquals(listOf("src/app", 37, 4, 11, 45, 8), listOf(app.id, app.lines, app.files, app.commits, app.added, app.removed))
        assertNull(app.parent)
    }

    @Test
    fun ageBucketsEachCodeFileByItsLastCommit() = test {
        val age = dashboard.age(MONTH)
        // The same 4 code files and 37 lines as the treemap were all last changed within 30 days,
        // so none is untouched.
        assertEquals(AgeBucket("Under a month", 0, 30, 4, 37), age.buckets.first())
        assertEquals(listOf(4, 37, 0), listOf(age.trackedFiles, age.trackedLines, age.untouchedFiles))
    }

    @Test
    fun riskCrossesTheRangesChurnWithWhoKnowsTheFileOverAllTime() = test {
        val risk = dashboard.risk(MONTH).files
        assertEquals(listOf(STORE, MAIN, TEXT, UTIL), risk.map { it.path })
        // Churn is counted within MONTH but authorship over all time. The top file has churn 2 and
        // a score of 26 once truncated to an int.
        assertEquals(listOf(2, 26), listOf(risk.first().churn, risk.first().score.toInt()))
        assertEquals("Bob Jones" to 60, risk.first().topAuthor to risk.first().topShare)
        assertEquals("Carol White" to 67, risk[2].topAuthor to risk[2].topShare)
    }

    @Test
    fun workMixSortsCommitsIntoKinds() = test {
        val mix = dashboard.workMix(ALL).series.associate { it.id to it.total }
        // The kinds add up to the 12 commits, so each commit falls into exactly one kind.
        assertEquals(mapOf("feature" to 7, "fix" to 2, "refactor" to 2, "test" to 0, "docs" to 1, "build" to 0), mix)
    }

    @Test
    fun commitSizesBinAddedPlusRemovedLines() = test {
        val sizes = dashboard.commitSizes(ALL)
        // Sizes are added plus removed lines per commit. The median is 3 and the 90th percentile
        // is 10.
        assertEquals(listOf(12, 3, 10), listOf(sizes.commits, sizes.median, sizes.p90))
        assertEquals(listOf(9, 2, 0, 0, 0, 0), sizes.bins.map { it.commits })
    }
}
