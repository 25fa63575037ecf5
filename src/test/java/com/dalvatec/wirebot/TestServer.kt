package com.dalvatec.wirebot

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * The licence server as a test sees it: a loopback server that answers each path with the body the
 * test sets and keeps what it was sent. Creating it points LicenseManager.API_BASE at it and gives
 * the app fresh singletons, since those hold the previous test's context.
 */
class TestServer : AutoCloseable {
    val answers = ConcurrentHashMap<String, String>()
    val received = CopyOnWriteArrayList<Pair<String, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received += path to exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = answers[path]
            val bytes = (body ?: """{"error":"no such call"}""").toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val base = "http://127.0.0.1:${server.address.port}"

    init {
        System.setProperty("wirebot.apiBase", base)
        for (type in listOf(LicenseManager::class.java, ErrorReporter::class.java))
            type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun bodies(path: String) = received.filter { it.first == path }.map { it.second }

    override fun close() {
        server.stop(0)
        System.setProperty("wirebot.apiBase", "http://127.0.0.1:9")
    }
}

/** Calls [call] with a callback and waits for the answer that it posts to the main thread. */
fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
    var result: T? = null
    call { result = it }
    settle { result != null }
    return result!!
}

/** Runs the main looper until [done] holds, while the app's worker threads answer. */
fun settle(done: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(5)
    }
    throw AssertionError("timed out waiting")
}
