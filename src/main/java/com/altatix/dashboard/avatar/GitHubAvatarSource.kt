package com.altatix.dashboard.avatar

import com.altatix.client.Json
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Logins and pictures from GitHub, anonymously: a commit's author through the REST API at [api],
 * a login's picture as `<pictures>/<login>.png`. Both bases are settings, GitHub's by default.
 * Throws [RateLimited] when the anonymous limit is spent and [AvatarUnavailable] when GitHub
 * can't be reached.
 */
class GitHubAvatarSource(
    private val api: String = "https://api.github.com",
    private val pictures: String = "https://github.com",
) : AvatarSource {
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    /** The login of the commit's author, or null when GitHub knows no such commit or no account for it. */
    override fun login(repo: GitHubSlug, sha: String): String? {
        val response = get("$api/repos/${repo.owner}/${repo.name}/commits/$sha", "application/vnd.github+json")
        if (response.statusCode() != 200) return null
        val login = Json.mapper.readTree(response.body()).path("author").path("login")
        return if (login.isString) login.stringValue() else null
    }

    /** The bytes of the login's picture, or null when there is none. */
    override fun image(login: String): ByteArray? {
        val response = get("$pictures/$login.png", "image/*")
        return if (response.statusCode() == 200) response.body() else null
    }

    private fun get(url: String, accept: String): HttpResponse<ByteArray> {
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(TIMEOUT)
            .header("Accept", accept)
            .GET()
            .build()
        val response = try {
            client.send(request, HttpResponse.BodyHandlers.ofByteArray())
        } catch (e: IOException) {
            throw AvatarUnavailable(e)
        }
        val status = response.statusCode()
        val headers = response.headers()
        if ((status == 403 || status == 429) && headers.firstValue("x-ratelimit-remaining").orElse(null) == "0") {
            val reset = headers.firstValue("x-ratelimit-reset").orElse(null)?.toLongOrNull()
            throw RateLimited(reset?.let { it * 1000 } ?: (System.currentTimeMillis() + WAIT))
        }
        return response
    }

    private companion object {
        val TIMEOUT: Duration = Duration.ofSeconds(10)

        /** How long to hold off when GitHub gives no reset time. */
        const val WAIT = 60_000L
    }
}
