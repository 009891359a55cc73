// STAND-IN (test and start only, not product code): replaces the CloudCone compute API (api.cloudcone.com).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN (not product code): a plain CloudCone compute API on 127.0.0.1 and a free port, answering
 * `GET /api/v1/compute/list/instances`, `/{id}/info` and `/{id}/reboot` from [instances] kept in memory.
 * The `App-Secret` and `Hash` headers must equal [apiKey] and [apiHash], else the envelope says status 0 with a
 * message, as CloudCone does. A reboot sets the instance's status to "pending"; the next info reports it once and
 * the instance is "active" again after that. [redirect] points https://api.cloudcone.com here (see [UrlRedirect]).
 */
class CloudConeStandIn(
    val apiKey: String = KEY,
    val apiHash: String = HASH,
    ids: List<String> = listOf("101"),
) : AutoCloseable {
    class Instance(val id: String, val hostname: String, val mainIp: String, @Volatile var status: String = "active")

    val instances = CopyOnWriteArrayList(ids.mapIndexed { i, id -> Instance(id, "vps$i.example.test", "192.0.2.${10 + i}") })
    /** Ids rebooted, in order. */
    val reboots = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/v1/compute/") { ex -> ex.use { handle(it) } }
        start()
    }
    val port: Int get() = server.address.port

    fun redirect(): CloudConeStandIn = apply { UrlRedirect.map(HOST, port) }

    override fun close() {
        UrlRedirect.unmap(HOST)
        server.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "GET") return send(ex, 405, envelope(0, "Method not allowed"))
        val h = ex.requestHeaders
        if (h.getFirst("App-Secret") != apiKey || h.getFirst("Hash") != apiHash) {
            return send(ex, 200, envelope(0, "Invalid API credentials"))
        }
        val action = ex.requestURI.path.removePrefix("/api/v1/compute/")
        if (action == "list/instances") {
            val list = JSONArray()
            instances.forEach { list.put(JSONObject().put("id", it.id.toLong()).put("hostname", it.hostname).put("mainip", it.mainIp).put("distro", "debian")) }
            return send(ex, 200, envelope(1, "Instances listed", JSONObject().put("instances", list)))
        }
        val (id, verb) = action.split("/").takeIf { it.size == 2 } ?: return send(ex, 404, envelope(0, "Unknown action"))
        val inst = instances.firstOrNull { it.id == id } ?: return send(ex, 200, envelope(0, "Instance $id not found"))
        when (verb) {
            "info" -> {
                val status = inst.status
                if (status == "pending") inst.status = "active"
                send(ex, 200, envelope(1, "Instance info", JSONObject().put("instances", info(inst, status))))
            }
            "reboot" -> {
                inst.status = "pending"
                reboots += id
                send(ex, 200, envelope(1, "Reboot has been initiated"))
            }
            else -> send(ex, 404, envelope(0, "Unknown action"))
        }
    }

    private fun info(inst: Instance, status: String) = JSONObject()
        .put("id", inst.id.toLong()).put("hostname", inst.hostname).put("mainip", inst.mainIp).put("status", status)
        .put("template", "Debian 12 x64").put("cpu", 1).put("ram", 1)
        .put("disk", JSONObject().put("total", 20))
        .put("bandwidth", JSONObject().put("used", "42.5").put("total", "1").put("usage", 4.25))

    private fun envelope(status: Int, message: String, data: JSONObject? = null) =
        JSONObject().put("status", status).put("message", message).put("__data", data ?: JSONArray())

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        const val HOST = "api.cloudcone.com"
        const val KEY = "cc-standin-key"
        const val HASH = "cc-standin-hash"
    }
}
