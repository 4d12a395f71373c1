/*
 * Stand-in for the memo CGI server, which can't be had here: index.cgi stores a posted memo as a
 * new file, history.cgi beside it lists the files and overwrites one while its revision still
 * matches. Plain JDK HTTPS on a free port of localhost with the self-signed localhost certificate
 * in localhost.p12 beside this file, which the test JVM trusts; the files are held in memory. With
 * a user name and password, a request without their Basic header gets 401.
 */
package jp.co.tallevex.chkmemo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.zip.CRC32
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class MemoServer(username: String? = null, password: String? = null) {
    private val authorization = username?.let {
        "Basic " + Base64.getEncoder().encodeToString("$it:$password".toByteArray())
    }
    /** Memo files by name, oldest first. */
    val files = LinkedHashMap<String, ByteArray>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val endpoint get() = "https://localhost:${server.address.port}/chkmemo/index.cgi"

    init {
        val secret = "chkmemo".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/localhost.p12").inputStream().use { keys.load(it, secret) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, secret)
        val context = SSLContext.getInstance("TLS")
        context.init(managers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.createContext("/chkmemo/") { exchange -> exchange.use { synchronized(files) { handle(it) } } }
        server.start()
    }

    fun stop() = server.stop(0)

    /** The same form as the app's: byte length and CRC32, in decimal. */
    fun revision(bytes: ByteArray) = "${bytes.size}-${CRC32().apply { update(bytes) }.value}"

    private fun handle(exchange: HttpExchange) {
        if (authorization != null && exchange.requestHeaders.getFirst("Authorization") != authorization) {
            return exchange.sendResponseHeaders(401, -1)
        }
        val body = exchange.requestBody.readBytes()
        val post = exchange.requestMethod == "POST"
        val script = exchange.requestURI.path.substringAfterLast('/')
        val query = exchange.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val name = query["overwrite"]
        val status = when {
            script == "index.cgi" && post -> {
                files["memo-%04d".format(files.size + 1)] = body
                201
            }
            script == "history.cgi" && !post -> {
                val list = files.entries.reversed().joinToString(",", "[", "]") { (file, content) ->
                    """{"name":"$file","revision":"${revision(content)}","memo":${String(content)}}"""
                }.toByteArray()
                exchange.sendResponseHeaders(200, list.size.toLong())
                return exchange.responseBody.write(list)
            }
            script == "history.cgi" && post && name != null -> when {
                name !in files -> 404
                revision(files.getValue(name)) != query["revision"] -> 409
                else -> {
                    files[name] = body
                    204
                }
            }
            else -> 405
        }
        exchange.sendResponseHeaders(status, -1)
    }
}
