/*
 * Builds the two tools a conversation starts with. "people" counts each author's commits in
 * tools.counted, keeps those whose name, email or login contains the query, and orders them by
 * commit count, then by id. "commits" lists the chosen person's commits, newest first. Both pass
 * the sorted list, the arguments and an empty-result text to tools.paged, which turns each row
 * into text with the given lambda.
 */
package com.altatix.dashboard.insight

import com.altatix.ai.session.SessionTool
import com.altatix.ai.session.ToolArgs

/**
 * The tools every conversation starts with: the people of the range, and one person's commits
 * (the person asked about by default).
 */
internal fun base(tools: AuthorTools): List<SessionTool> = listOf(
    tools.tool(
        "people",
        "Everyone who committed in the range, busiest first: name | id | commits | lines added and removed. " +
            "`query` narrows them to names, emails or logins containing it.",
        "query", "page",
    ) { args ->
        val counted = tools.counted
        // A missing query becomes the empty string and matches everyone. Trimming and lowercasing
        // let " Ana" find "ana". A person with no login never matches on login.
        val wanted = ToolArgs.text(args, "query")?.trim()?.lowercase().orEmpty()
        val people = counted.byAuthor.mapValues { it.value.size }.entries
            .filter { (id, _) ->
                wanted.isEmpty() ||
                    counted.authors.name(id).lowercase().contains(wanted) ||
                    counted.authors.emails(id).any { it.lowercase().contains(wanted) } ||
                    counted.authors.login(id)?.lowercase()?.contains(wanted) == true
            }
            .sortedWith(
                PeopleThenById(
                    PeopleByCommits(),
                ),
            )
        // The empty-result text repeats the query, so a filter that matches nobody reads
        // differently from a range with no commits.
        val none = if (wanted.isEmpty()) "Nobody committed in this range."
        else "Nobody whose name, email or login contains \"$wanted\" committed in this range."
        tools.paged("people", people, args, none) { (id, commits) ->
            val own = counted.byAuthor.getValue(id)
            tools.person(id)
            "${counted.authors.name(id)} | $id | $commits commits | " +
                "+${own.sumOf { it.added }} -${own.sumOf { it.removed }}"
        }
    },
    tools.tool(
        "commits",
        "A person's commits in the range, newest first: sha | day | subject | lines added and removed | " +
            "files. Default: ${tools.about.name}.",
        "author", "page",
    ) { args ->
        val who = tools.who(args)
        val counted = tools.counted
        tools.paged(
            "commits", who.commits.sortedByDescending { it.time }, args,
            "${who.person.name} has no commits in this range.",
        ) { c ->
            tools.commit(c) + " | ${counted.day(c.time)} | ${c.subject} | " +
                "+${c.added} -${c.removed} | ${c.files.size} files"
        }
    },
)
