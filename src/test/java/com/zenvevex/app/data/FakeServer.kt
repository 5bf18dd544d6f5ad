package com.zenvevex.app.data

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import org.robolectric.Shadows.shadowOf

/** A test's own server for answers the stand-in never gives: each `formato` answers what the test sets. */
class FakeServer : AutoCloseable {
    val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /** The query of every request, in order. */
    val asked = CopyOnWriteArrayList<String>()
    /** When set, each answer waits for a permit of the test's. */
    @Volatile var gate: Semaphore? = null
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            val query = ex.requestURI.query ?: ""
            asked += query
            gate?.acquire()
            val (code, body) = answers[Regex("formato=(\\w+)").find(query)?.groupValues?.get(1)] ?: (404 to "")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val base = "http://127.0.0.1:${http.address.port}"
    val creds = Credentials(base, "u", "p")
    fun count(formato: String) = asked.count { "formato=$formato&" in "$it&" }
    override fun close() {
        gate?.release(1000)
        http.stop(0)
    }
}

/** Runs the main looper (its clock stands still) until [condition] holds. */
fun until(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Waits, without running the main looper, until an IO thread hands it work; then runs that. */
fun resumed() {
    val end = System.currentTimeMillis() + 10_000
    while (shadowOf(Looper.getMainLooper()).isIdle) {
        check(System.currentTimeMillis() < end) { "nothing came back" }
        Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Moves the main clock, running the delays that fall due. */
fun seconds(n: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n))
