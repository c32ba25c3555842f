/*
 * Finds the other authors who changed files that one author also changed, and ranks them. It
 * collects the author's current paths, then scans every counted commit by someone else for overlap
 * and tallies files and commits per author in Shared. Each collaborator is tagged with their main
 * module through Places, then the list is sorted and cut to a clamped limit.
 */
package com.altatix.dashboard.author

import com.altatix.client.response.dashboard.AuthorCollaboratorsResponse
import com.altatix.client.response.dashboard.Collaborator
import com.altatix.codemap.CodeMap
import com.altatix.dashboard.Counted
import com.altatix.dashboard.Places

object Collaborators {

    const val LIMIT = 8
    const val MAX_LIMIT = 100

    /**
     * Other authors who touched the same files as [authored], where a file is identified by its
     * current path.
     */
    fun of(authored: Authored, map: CodeMap, limit: Int = LIMIT): AuthorCollaboratorsResponse {
        val counted = authored.counted
        val me = authored.person.id
        val places = Places.of(map)

        val mine = authored.commits
            .flatMapTo(HashSet()) { commit -> commit.files.map { f -> f.pathNow } }

        val others = HashMap<String, Shared>()
        val shared = HashSet<String>()

        // Each commit by another author that touches any shared path adds exactly one to that
        // author's commit count, however many shared files it has.
        for (commit in counted.commits) {
            val who = counted.authors.key(commit)
            if (who == me) continue
            val on = commit.files
                .mapNotNullTo(HashSet()) { f -> f.pathNow.takeIf { p -> p in mine } }
            if (on.isEmpty()) continue
            // This is the union over all other authors, so it is always a subset of mine.
            shared += on
            others.getOrPut(who) { Shared() }.apply {
                files += on
                commits += 1
            }
        }

        // Every Shared entry has at least one file, so first() below always finds an entry.
        val people = others.map { (who, shared) ->
            // Module holding most of the shared files; ties go to the alphabetically first module.
            val module = shared.files
                .groupingBy { file -> places.module(file) }
                .eachCount()
                .entries
                .sortedWith(compareByDescending<Map.Entry<String, Int>> { e -> e.value }.thenBy { e -> e.key })
                .first()
                .key
            Collaborator(
                who,
                counted.authors.name(who),
                shared.files.size,
                shared.commits,
                places.moduleLabel(module),
                module,
            )
        }.sortedWith(
            compareByDescending<Collaborator> { it.sharedFiles }
                .thenByDescending { it.commits }
                .thenBy { it.name.lowercase() }
                .thenBy { it.id },
        )

        // The limit is clamped to 1..100, so 0 gives 1 and 500 gives 100.
        val top = people.take(limit.coerceIn(1, MAX_LIMIT))
        // The last two counts are the author's files no one else touched and all of their files;
        // for example, 10 own paths with 7 shared gives 3.
        return AuthorCollaboratorsResponse(
            counted.covers,
            authored.person,
            top,
            people.size - top.size,
            mine.size - shared.size,
            mine.size,
        )
    }

    private class Shared(
        val files: HashSet<String> = HashSet(),
        var commits: Int = 0,
    )
}
