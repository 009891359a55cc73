// STAND-IN (test and start only, not product code): replaces the Zhipu GLM and DeepSeek chat completion APIs.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN (not product code): a plain OpenAI-style chat API on 127.0.0.1 and a free port, answering
 * `POST /api/paas/v4/chat/completions` (GLM, model glm-*) and `POST /chat/completions` (DeepSeek, model deepseek-*)
 * with `choices[0].message.content` computed from the request:
 * - a command request (system prompt asks for ONE command) gets a fenced command built from the request's words;
 * - an explain or log request gets Chinese text quoting the first line of the output that looks like an error.
 * `Authorization: Bearer` other than [apiKey] answers 401. A request containing `sp-error:NNNN` answers the GLM
 * business error NNNN (1113, 1301, 1302, 1305); `sp-error:NNN` answers that HTTP status.
 * [redirect] points the app's fixed https hosts here (see [UrlRedirect]).
 */
class ChatApiStandIn(val apiKey: String = KEY) : AutoCloseable {
    /** Every parsed request body, in order, for the tests to read. */
    val requests = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> ex.use { handle(it) } }
        start()
    }
    val port: Int get() = server.address.port

    fun redirect(): ChatApiStandIn = apply { HOSTS.forEach { UrlRedirect.map(it, port) } }

    override fun close() {
        HOSTS.forEach { UrlRedirect.unmap(it) }
        server.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val modelPrefix = when (path) {
            "/api/paas/v4/chat/completions" -> "glm-"
            "/chat/completions" -> "deepseek-"
            else -> return send(ex, 404, error("not_found", "no such path: $path"))
        }
        if (ex.requestMethod != "POST") return send(ex, 405, error("method_not_allowed", "POST only"))
        if (ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
            return send(ex, 401, error("1000", "Authentication Fails, invalid api key"))
        }
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            ?: return send(ex, 400, error("1214", "body is not JSON"))
        requests += body
        val model = body.optString("model")
        val messages = body.optJSONArray("messages") ?: JSONArray()
        if (!model.startsWith(modelPrefix) || messages.length() == 0) {
            return send(ex, 400, error("1211", "bad model '$model' or no messages"))
        }
        val system = (0 until messages.length()).map { messages.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "system" }?.optString("content").orEmpty()
        val user = messages.getJSONObject(messages.length() - 1).optString("content")

        Regex("""sp-error:(\d{3,4})""").find(user)?.groupValues?.get(1)?.let { code ->
            return if (code.length == 3) send(ex, code.toInt(), error("http_$code", "stand-in error $code"))
            else send(ex, if (code == "1301") 400 else 429, error(code, "stand-in GLM error $code"))
        }
        val content = when {
            "ONE executable shell command" in system -> "```bash\n${command(user)}\n```"
            "服务日志" in system -> explain(user, "日志分析")
            else -> explain(user, "报错解释")
        }
        val reply = JSONObject()
            .put("id", "chatcmpl-standin-${requests.size}")
            .put("object", "chat.completion")
            .put("created", System.currentTimeMillis() / 1000)
            .put("model", model)
            .put("choices", JSONArray().put(JSONObject()
                .put("index", 0)
                .put("message", JSONObject().put("role", "assistant").put("content", content))
                .put("finish_reason", "stop")))
        send(ex, 200, reply)
    }

    private fun send(ex: HttpExchange, code: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun error(code: String, message: String) =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message))

    companion object {
        const val KEY = "sk-standin-good"
        val HOSTS = listOf("open.bigmodel.cn", "api.deepseek.com")
        private val UNITS = mapOf("hy2" to "hysteria-server", "hysteria" to "hysteria-server", "nginx" to "nginx", "xray" to "xray")
        private val ERROR_WORDS = Regex("error|fail|fatal|denied|not found|no such", RegexOption.IGNORE_CASE)

        /** A command from the request's words: a known service and verb give systemctl/journalctl, else an echo. */
        fun command(request: String): String {
            val text = request.lowercase()
            val unit = UNITS.entries.firstOrNull { it.key in text }?.value
            return when {
                unit != null && ("日志" in text || "log" in text) -> "journalctl -u $unit -n 100 --no-pager"
                unit != null && ("重启" in text || "restart" in text) -> "systemctl restart $unit"
                unit != null -> "systemctl status $unit --no-pager"
                "磁盘" in text || "disk" in text -> "df -h"
                else -> "echo " + text.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.joinToString(" ")
            }
        }

        /** Quotes the first error-looking line of [output], or says there is none. */
        fun explain(output: String, title: String): String {
            val lines = output.lines().map { it.trim() }.filter { it.isNotEmpty() }
            val bad = lines.firstOrNull { ERROR_WORDS.containsMatchIn(it) }
            return if (bad != null) "$title：共 ${lines.size} 行，发现报错「$bad」。原因见该行；请按提示检查配置或权限后重试。"
            else "$title：共 ${lines.size} 行，没有发现报错。"
        }
    }
}
