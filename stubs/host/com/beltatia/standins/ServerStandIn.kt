// Stand-in for the receipts verifier and analytics servers: one small HTTP server on this machine
// that prints and keeps what it receives, takes analytics events, and always refuses a receipt.
// pointAtThis() sets the system properties that the code reads for both addresses. close() leaves
// them set, so a request that comes late is refused here and never goes to the named addresses.
package com.beltatia.standins

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class ServerStandIn : AutoCloseable {
    val receipts = CopyOnWriteArrayList<String>()
    val events = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/receipts/") { answer(it, receipts, "verifier", 400, "{\"message\":\"Receipt refused\"}") }
        server.createContext("/events") { answer(it, events, "analytics", 200, "{}") }
        server.start()
    }

    val address get() = "http://localhost:${server.address.port}"

    fun pointAtThis(): ServerStandIn {
        System.setProperty("beltatia.receipts.verifier.url", address)
        System.setProperty("beltatia.analytics.url", address)
        return this
    }

    private fun answer(exchange: HttpExchange, kept: MutableList<String>, name: String, status: Int, reply: String) {
        val body = exchange.requestBody.bufferedReader().readText()
        kept.add(body)
        println("$name: ${exchange.requestURI} $body")
        val bytes = reply.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() {
        // A request already taken is answered first: stopped at once, the server can leave its
        // client waiting for ever, and with it every later analytics event.
        server.stop(1)
    }
}
