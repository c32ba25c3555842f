package com.altatix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.Paths
import javax.imageio.ImageIO
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import tools.jackson.databind.json.JsonMapper

/**
 * A stand-in for GitHub, for the example and tests: GitHub is a server that can't be had here.
 * A small HTTP server on the loopback address that answers the two requests `GitHubAvatarSource`
 * makes, from a local repository:
 *
 * - `GET /repos/{owner}/{repo}/commits/{sha}`: `{"sha": …, "author": {"login": …}}`, the login
 *   worked out from the commit's author e-mail (`NNN+login@users.noreply.github.com` or
 *   `login@users.noreply.github.com` gives that login, another address its local part, lower-cased,
 *   keeping `a-z`, `0-9` and `-`); 404 for a commit the repository does not hold. Owner and
 *   repository name are not checked: it serves the one repository it was given.
 * - `GET /{login}.png`: a 48x48 PNG filled with a colour worked out from the login.
 *
 * Run it with `<port> <local repository folder>` (port 0 picks a free one); it prints its URL.
 */
class GitHubStandIn(private val repository: Path, private val port: Int = 0) : AutoCloseable {

    private var server: HttpServer? = null
    private var git: Repository? = null

    /** The base URL it answers at, once started. */
    val url: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("not started")}"

    fun start(): GitHubStandIn {
        git = FileRepositoryBuilder().setMustExist(true).findGitDir(repository.toFile()).build()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    override fun close() {
        server?.stop(0)
        git?.close()
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod != "GET") return send(exchange, 405, "text/plain", "GET only".toByteArray())
        COMMIT.matchEntire(path)?.let { match ->
            val commit = commit(match.groupValues[1])
                ?: return send(exchange, 404, JSON_TYPE, """{"message":"No commit found for SHA: ${match.groupValues[1]}"}""".toByteArray())
            val login = login(commit.authorIdent.emailAddress)
            val body = mapOf("sha" to commit.name, "author" to login?.let { mapOf("login" to it) })
            return send(exchange, 200, JSON_TYPE, JSON.writeValueAsBytes(body))
        }
        AVATAR.matchEntire(path)?.let { match -> return send(exchange, 200, "image/png", png(match.groupValues[1])) }
        send(exchange, 404, JSON_TYPE, """{"message":"Not Found"}""".toByteArray())
    }

    /** The commit [sha] (full or abbreviated) names, or null when the repository holds none. */
    private fun commit(sha: String): RevCommit? {
        val repo = git ?: return null
        val id = runCatching { repo.resolve("$sha^{commit}") }.getOrNull() ?: return null
        return RevWalk(repo).use { it.parseCommit(id) }
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        private const val JSON_TYPE = "application/json; charset=utf-8"
        private const val SIZE = 48

        private val JSON = JsonMapper.shared()
        private val COMMIT = Regex("""/repos/[^/]+/[^/]+/commits/([0-9a-fA-F]{4,40})""")
        private val AVATAR = Regex("""/([A-Za-z0-9-]+)\.png""")
        private val NOREPLY = Regex("""(?:\d+\+)?([^@]+)@users\.noreply\.github\.com""", RegexOption.IGNORE_CASE)

        /** The login an author e-mail stands for; null when nothing of it is left. */
        fun login(email: String): String? {
            NOREPLY.matchEntire(email.trim())?.let { return it.groupValues[1] }
            return email.substringBefore('@').lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
                .takeIf { it.isNotEmpty() }
        }

        /** A square PNG in a colour taken from [login]'s hash. */
        fun png(login: String): ByteArray {
            val image = BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color(login.lowercase().hashCode() and 0xFFFFFF)
                fillRect(0, 0, SIZE, SIZE)
                dispose()
            }
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}

/** `<port> <local repository folder>`: serves until stopped. */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: GitHubStandIn <port> <local repository folder>" }
    val standIn = GitHubStandIn(Paths.get(args[1]), args[0].toInt()).start()
    println("GitHub stand-in at ${standIn.url} for ${args[1]}")
}
