/*
 * Checks each per-author card of the dashboard against the full history of the test repository.
 * The cards covered are listings and filters, summary, rhythm, footprint, work, impact,
 * collaborators, commit pages, one commit's detail, rework, scores, comparison, team views and
 * GitHub identity. Cards that only read run on TestRepository.shared. The tests that link an
 * account or point at a GitHub server build their own manager, so the shared one is left as it
 * was.
 */
package com.altatix.dashboard

import com.altatix.client.response.dashboard.CommitFile
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.dashboard.DashboardRange.ALL
import com.altatix.dashboard.TestRepository.ALICE
import com.altatix.dashboard.TestRepository.BOB
import com.altatix.dashboard.TestRepository.MAIN
import com.altatix.dashboard.TestRepository.STORE
import com.altatix.dashboard.TestRepository.TEXT
import com.altatix.dashboard.TestRepository.UTIL
import com.altatix.dashboard.TestRepository.shas
import com.altatix.stubs.GitHubStandIn
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The people cards, one commit's detail, rework, scores and the team, over the whole history. */
class AuthorCardsTest {
    /**
     * One manager read by every test here that changes no state.
     */
    private val dashboard = TestRepository.shared

    @Test
    fun authorsListEveryoneBusiestFirstAndFilterByAddress() = test {
        val all = dashboard.authors(ALL, "", 50)
        assertEquals(listOf("Alice Smith", "Bob Jones", "Carol White", "Dave Brown"), all.authors.map { it.name })
        val alice = all.authors.first()
        // One author's two addresses are merged into a single card and listed in sorted order, and
        // the login comes from the noreply address. The filter text matches part of an address and
        // keeps only the authors who have one containing it.
        assertEquals(listOf("101+alice@users.noreply.github.com", "alice@acme.com"), alice.emails)
        assertEquals("alice" to 6, alice.login to alice.commits)
        assertEquals(listOf("Alice Smith", "Dave Brown"), dashboard.authors(ALL, "acme", 50).authors.map { it.name })
    }

    @Test
    fun summaryCountsTheAuthorsCommitsAndTheFilesTheyCreated() = test {
        val summary = dashboard.authorSummary(ALL, "alice")
        assertEquals(ALICE.email, summary.person.id)
        // The contributions summed over the summary's points equal the author's six commits, so no
        // commit is dropped or counted twice across points.
        assertEquals(6, summary.points.sumOf { it.contributions })
        assertEquals(4, summary.filesCreated)
    }

    @Test
    fun rhythmLaysTheAuthorsCommitsOnTheWeek() = test {
        val rhythm = dashboard.authorRhythm(ALL, "alice")
        // There is one row per weekday and one column per hour. The row sums 4+0+1+0+1+0+0 give
        // the author's six commits, and cell [2][15] holds the one commit at hour 15 on the third
        // day.
        assertEquals(listOf(4, 0, 1, 0, 1, 0, 0), rhythm.cells.map { it.sum() })
        assertEquals(1, rhythm.cells[2][15])
    }

    @Test
    fun footprintGivesTheRoleInEachArea() = test {
        val footprint = dashboard.authorFootprint(ALL, "bob")
        val app = footprint.modules.single()
        // The role "shared" is given for an area where this author made 3 of its 11 commits.
        assertEquals(listOf("src/app", 3, 11, "shared"), listOf(app.id, app.commits, app.areaCommits, app.role))
        assertEquals(3, dashboard.authorFootprint(ALL, "alice").topAreas)
    }

    @Test
    fun workSplitsTheAuthorsLinesByKind() = test {
        val work = dashboard.authorWork(ALL, "alice")
        // The kind shares add up to 100 (75 + 19 + 6). testShare 16.7 is 1 commit with tests out
        // of 6 code commits, kept to one decimal. teamTestShare 18 is the team's 2 of 11, rounded
        // to a whole number.
        assertEquals(mapOf("feature" to 75, "fix" to 19, "refactor" to 6), work.kinds.associate { it.id to it.share })
        assertEquals(listOf(6, 1, 18), listOf(work.codeCommits, work.withTests, work.teamTestShare))
        assertEquals(16.7, work.testShare)
        assertEquals(listOf(4, 2, 0), listOf(work.newFiles, work.changedFiles, work.deletedFiles))
    }

    @Test
    fun impactRanksTheAuthorsFilesAndCountsTheHotOnes() = test {
        val impact = dashboard.authorImpact(ALL, "alice", 15)
        assertEquals(listOf(STORE, UTIL, MAIN, TEXT), impact.spots.map { it.path })
        val store = impact.spots.first()
        // On the top spot, 2 of its 5 changes are this author's, and ownership 40 is that same 2
        // of 5 as a percentage.
        assertEquals(listOf(2, 5, 40), listOf(store.changes, store.allChanges, store.ownership))
        assertEquals(listOf(4, 0, 4, 4), listOf(impact.touched, impact.alone, impact.hotTouched, impact.hotTotal))
    }

    @Test
    fun collaboratorsShareFilesAcrossTheRename() = test {
        // Files are matched across a rename, so a file's old and new paths count as one. Only 1 of
        // the author's 6 files was touched by no one else.
        val collaborators = dashboard.authorCollaborators(ALL, "alice", 8)
        assertEquals(
            listOf(Triple("Bob Jones", 3, 3), Triple("Carol White", 1, 2), Triple("Dave Brown", 1, 1)),
            collaborators.people.map { Triple(it.name, it.sharedFiles, it.commits) },
        )
        assertEquals(1 to 6, collaborators.aloneFiles to collaborators.files)
    }

    @Test
    fun commitsPageAndFilterByAreaFileAndKind() = test {
        suspend fun listed(author: String, limit: Int = 20, page: Int = 0, area: String? = null, file: String? = null, kind: String? = null) =
            dashboard.authorCommits(ALL, author, limit, page, area, file, kind).commits.map { it.sha }
        // Page 1 with a limit of 2 gives the third and fourth of the author's six commits, newest
        // first, and remaining reports that two more follow.
        val page = dashboard.authorCommits(ALL, "alice", 2, 1)
        assertEquals(listOf(shas["rename"], shas["fix"]), page.commits.map { it.sha })
        assertEquals(2, page.remaining)
        assertEquals(listOf(shas["tests"]), listed("alice", area = "src/test"))
        assertEquals(listOf(shas["assisted"], shas["helpers"]), listed("carol", file = TEXT))
        // The kind filter accepts "fix", "ai" and "reworked". An unknown kind is refused, as
        // RefusalsTest shows.
        assertEquals(listOf(shas["fix"]), listed("alice", kind = "fix"))
        assertEquals(listOf(shas["assisted"]), listed("carol", kind = "ai"))
        assertEquals(listOf(shas["caching"], shas["store"]), listed("bob", kind = "reworked"))
    }

    @Test
    fun commitDetailGivesItsAuthorAndFiles() = test {
        // The sha is given as its first eight characters in upper case, so the lookup has to
        // accept a prefix and ignore case.
        val detail = dashboard.commit(ALL, shas.getValue("fix").take(8).uppercase(), 200)!!
        assertEquals("Alice Smith" to ALICE.email, detail.author to detail.key)
        assertTrue(detail.fix)
        assertNull(detail.assistant)
        assertEquals(listOf(CommitFile(STORE, "modified", 3, 4, false)), detail.files)
    }

    @Test
    fun reworkTracesTheFixBackToTheLinesBobWrote() = test {
        val rework = dashboard.authorRework(ALL, "bob", 10)!!
        // The share is 7 reworked lines out of 18 written, 38.9 rounded to 39. Of those 7 lines, 3
        // were reworked by the author and 4 by others. 3 fall within 7 days, and all 7 fall within
        // 30 days.
        assertEquals(listOf(18, 7, 39), listOf(rework.linesWritten, rework.reworked, rework.share))
        assertEquals(listOf(3, 4, 3, 7, 7), listOf(rework.bySelf, rework.byOthers, rework.within7, rework.within30, rework.fixed))
        assertEquals(1 to 1, rework.fixCommits to rework.reverted)
        val first = rework.commits.first()
        assertEquals(shas["store"], first.sha)
        // The first listed commit wrote 15 lines. Others reworked 4 of them, all 4 count as fixed,
        // and the first rework came 14 days later.
        assertEquals(listOf(15, 4, 4, 4, 14), listOf(first.written, first.reworked, first.byOthers, first.fixed, first.firstAfterDays))
        assertEquals(12, rework.teamShare)
        assertEquals(4, dashboard.authorRework(ALL, "alice", 10)!!.reworksOthers)
    }

    @Test
    fun scoresNeedFiveCommitsAndSitBesideTheTeamsMedian() = test {
        val alice = dashboard.authorScores(ALL, "alice")!!
        assertEquals(9, alice.scores.size)
        assertNotNull(alice.overall)
        // Alice is the only one with five commits, so the team's median is hers.
        alice.scores.forEach { assertEquals(it.score, it.teamMedian, it.id) }
        assertEquals(100 to 100, alice.scores[0].score to alice.scores[1].score)
        val bob = dashboard.authorScores(ALL, "bob")!!
        // Below five commits no scores are given, only a note.
        assertTrue(bob.scores.isEmpty())
        assertNotNull(bob.note)
    }

    @Test
    fun compareSetsTwoPeopleSideBySide() = test {
        val compare = dashboard.compareAuthors(ALL, "alice", "bob")!!
        assertEquals("Alice Smith" to "Bob Jones", compare.left.person.name to compare.right.person.name)
        // The overlap of 3 files agrees with the collaborators card. In the one shared area the
        // two authors have 6 and 3 of its 11 commits.
        assertEquals(3, compare.fileOverlap)
        assertEquals(6 to 3, compare.left.commits to compare.right.commits)
        val shared = compare.overlappingAreas.single()
        assertEquals(listOf("src/app", 6, 3, 11), listOf(shared.id, shared.left, shared.right, shared.areaCommits))
    }

    @Test
    fun teamComparesTheNamedMembersAndTheirOverlap() = test {
        val team = dashboard.team(ALL, listOf("alice", "bob"))!!
        assertEquals(listOf("Alice Smith", "Bob Jones"), team.members.map { it.person.name })
        // Activity is counted per week and equals this author's series on the contributors card.
        assertEquals(listOf(1, 1, 1, 0, 1, 0, 2, 0), team.members.first().activity)
        val pair = team.pairs.single()
        assertEquals(listOf(ALICE.email, BOB.email, 3, 1), listOf(pair.a, pair.b, pair.sharedFiles, pair.sharedAreas))
        val app = team.areas.first()
        // The top area has 11 commits over 3 files and a bus factor of 1. An empty name list
        // brings in all four authors.
        assertEquals(listOf("src/app", 11, 3, 1, "Alice Smith"), listOf(app.id, app.commits, app.size, app.busFactor, app.topName))
        assertEquals(4, dashboard.team(ALL, emptyList())!!.members.size)
    }

    @Test
    fun teamScoresScoreOnlyThoseWithEnoughCommits() = test {
        val scored = dashboard.teamScores(ALL, listOf("alice", "bob"))!!.scored
        assertEquals(listOf(ALICE.email, BOB.email), scored.map { it.authorId })
        assertNotNull(scored[0].overall)
        assertNull(scored[1].overall)
        // Only those with enough commits get an overall score. The other still shows 18 lines
        // written and a reworked share of 39, the same figures as on their rework card.
        assertEquals(18 to 39, scored[1].written to scored[1].reworkedShare)
    }

    @Test
    fun avatarIsFetchedForTheLoginGitHubGivesTheCommit() = test {
        // GitHubStandIn serves the test folder and is closed by use. The manager is pointed at its
        // url, so the avatar bytes and the "found" account come from it for the login that matches
        // that commit.
        GitHubStandIn(TestRepository.folder).start().use { github ->
            val dashboard = TestRepository.manager(github = github.url)
            val avatar = assertNotNull(dashboard.avatar(ALL, "dave@acme.com"))
            assertEquals("image/png", avatar.contentType)
            assertContentEquals(GitHubStandIn.png("dave"), avatar.bytes)
            assertEquals(GitHubAccountResponse("dave", "found"), dashboard.githubAccount(ALL, "dave@acme.com"))
        }
    }

    @Test
    fun githubAccountComesFromTheNoreplyAddressUntilALoginIsLinked() = test {
        val dashboard = TestRepository.manager()
        // With no link, the login comes from the noreply address with source "email". Linking
        // strips the leading @, and the link then applies to every address of the same person.
        // Linking null removes it and falls back to the address.
        assertEquals(GitHubAccountResponse("alice", "email"), dashboard.githubAccount(ALL, "alice"))
        assertEquals(GitHubAccountResponse("alice-s", "linked"), dashboard.linkGitHub(ALL, "alice", "@alice-s"))
        assertEquals(GitHubAccountResponse("alice-s", "linked"), dashboard.githubAccount(ALL, "alice@acme.com"))
        assertEquals(GitHubAccountResponse("alice", "email"), dashboard.linkGitHub(ALL, "alice", null))
    }
}
