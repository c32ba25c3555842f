package com.altatix.dashboard

import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.AuthorCommitsResponse
import com.altatix.client.response.dashboard.AuthorFootprintResponse
import com.altatix.client.response.dashboard.AuthorImpactResponse
import com.altatix.client.response.dashboard.AuthorRhythmResponse
import com.altatix.client.response.dashboard.AuthorSummaryResponse
import com.altatix.client.response.dashboard.AuthorWorkResponse
import com.altatix.client.response.dashboard.AuthorsResponse
import com.altatix.client.response.dashboard.GitHubAccountResponse
import com.altatix.dashboard.author.CommitList
import com.altatix.dashboard.avatar.GitHubAccounts

class DefaultDashboardManager(private val people: PeoplePictures) : DashboardManager, AutoCloseable {

  override suspend fun linkGitHub(range: DashboardRange, author: String, login: String?): GitHubAccountResponse {
    val wanted = login?.trim()?.removePrefix("@")?.ifEmpty { null }
    if (wanted != null && !GitHubAccounts.valid(wanted)) {
      throw DashboardException(
        "DASHBOARD_BAD_LOGIN",
        "\"$wanted\" is not a GitHub login: letters, digits and single hyphens, at most 39.",
        400,
      )
    }
    val counted = counted(range)
    val person = counted.person(author)
      ?: throw DashboardException("DASHBOARD_NO_AUTHOR", "No one called $author committed here.", 404)
    people.link(folderOf(counted, counted.byAuthor[person.id]?.firstOrNull()?.sha), person, wanted)
    return githubAccount(range, author)
  }

  override suspend fun authors(range: DashboardRange, query: String, limit: Int): AuthorsResponse =
    plain("authors", range, "${query.trim().lowercase()}\n$limit") { authorsCard(query, limit, it) }

  override suspend fun authorSummary(range: DashboardRange, author: String?): AuthorSummaryResponse =
    plain("author-summary", range, asked(author)) { authorSummaryCard(author, it) }

  override suspend fun authorRhythm(range: DashboardRange, author: String?): AuthorRhythmResponse =
    plain("author-rhythm", range, asked(author)) { authorRhythmCard(author, it) }

  override suspend fun authorFootprint(range: DashboardRange, author: String?): AuthorFootprintResponse =
    mapped("author-footprint", range, asked(author)) { counted, codeMap ->
      authorFootprintCard(author, counted, codeMap)
    }

  override suspend fun authorWork(range: DashboardRange, author: String?): AuthorWorkResponse =
    mapped("author-work", range, asked(author)) { counted, codeMap ->
      authorWorkCard(author, counted, codeMap)
    }

  override suspend fun authorImpact(range: DashboardRange, author: String?, limit: Int): AuthorImpactResponse =
    mapped("author-impact", range, "${asked(author)}\n$limit") { counted, codeMap ->
      authorImpactCard(author, limit, counted, codeMap)
    }

  override suspend fun authorCollaborators(
    range: DashboardRange,
    author: String?,
    limit: Int,
  ): AuthorCollaboratorsResponse =
    mapped("author-collaborators", range, "${asked(author)}\n$limit") { counted, codeMap ->
      authorCollaboratorsCard(author, limit, counted, codeMap)
    }

  override suspend fun authorCommits(
    range: DashboardRange,
    author: String?,
    limit: Int,
    page: Int,
    area: String?,
    file: String?,
    kind: String?,
  ): AuthorCommitsResponse {
    val module = area?.trim('/')
    val path = file?.trim()?.ifEmpty { null }
    val wanted = kind?.trim()?.lowercase()?.ifEmpty { null }
    if (wanted != null && wanted !in COMMIT_KINDS) {
      throw DashboardException(
        "DASHBOARD_UNKNOWN_CARD",
        "No such kind of commit: $wanted. Use ${COMMIT_KINDS.joinToString(", ")}.",
        400,
      )
    }
    if (module != null || path != null || wanted != null) {
      val asked = "${asked(author)}\n$limit\n$page\n$module\n$path\n$wanted"
      if (wanted == "reworked") {
        // Reworked commits are listed from the full facts and kept under their own card key.
        val facts = facts(range)
        return kept(key(facts.counted, facts.mapId, "author-commits-of", asked)) {
          val places = Places.of(facts.map)
          CommitList.of(
            authored(facts.counted, author),
            limit,
            page,
            { commit -> authorCommitsEntry(facts, places, module, path, commit) },
          )
        }
      }

      // Filtered lists need the code map as well.
      return mapped("author-commits-of", range, asked) { counted, codeMap ->
        authorCommitsMapped(author, limit, page, module, path, wanted, counted, codeMap)
      }
    }
    return plain("author-commits", range, "${asked(author)}\n$limit\n$page") { authorCommitsCard(author, limit, page, it) }
  }

}
