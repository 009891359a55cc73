/*
 * Wraps three compute API calls in suspend functions that run a shared blocking GET on the IO
 * dispatcher and pass the unwrapped payload to a matching parser. A response goes from get through
 * parseEnvelope, which turns a 2xx body into either the payload object or an error. It then goes
 * to parseInstanceList or parseInfo, which map it to summary rows or one info record. Network,
 * HTTP, server-status and JSON failures become CloudConeOutcome.Err with a string resource id and
 * optional format arguments, so callers branch on Ok or Err instead of catching exceptions. The
 * object keeps no mutable state, and each call opens and closes its own connection.
 */
package com.fendato.shellpilot.cloudcone

import com.fendato.shellpilot.R
import com.fendato.shellpilot.util.SpLog
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * CloudCone Compute API 客户端。
 *
 * 协议（同一端点下三个动作）：
 *   GET https://api.cloudcone.com/api/v1/compute/{action}
 *   鉴权通过请求头 `App-Secret`（= API Key）与 `Hash`（= API Hash），form-urlencoded。
 *   响应为 JSON 信封：`status` 与 `message`，载荷位于 `__data`。
 *   - action `list/instances`：__data.instances 为实例对象数组。
 *   - action `{id}/info`：__data.instances 为信息对象（或单项数组）。
 *   - action `{id}/reboot`：不使用载荷。
 *
 * 注意：HTTP 2xx 时仍需查 `status`（<=0 即失败），不能只看 HTTP 码。
 *     失败时非空白的 `message` 会原样透传；为空白则回退到自带字符串。
 */
object CloudConeClient {

    private const val BASE_URL = "https://api.cloudcone.com/api/v1/compute/"

    suspend fun listInstances(
        apiKey: String,
        apiHash: String,
    ): CloudConeOutcome<List<CloudConeInstanceSummary>> = withContext(Dispatchers.IO) {
        // An Err from get is passed through unchanged, so every action reports transport and
        // envelope failures the same way.
        when (val r = get(apiKey, apiHash, "list/instances")) {
            is CloudConeOutcome.Ok -> parseInstanceList(r.value)
            is CloudConeOutcome.Err -> r
        }
    }

    suspend fun getInfo(
        apiKey: String,
        apiHash: String,
        instanceId: String,
    ): CloudConeOutcome<CloudConeInfo> = withContext(Dispatchers.IO) {
        when (val r = get(apiKey, apiHash, "$instanceId/info")) {
            is CloudConeOutcome.Ok -> parseInfo(instanceId, r.value)
            is CloudConeOutcome.Err -> r
        }
    }

    suspend fun reboot(
        apiKey: String,
        apiHash: String,
        instanceId: String,
    ): CloudConeOutcome<Unit> = withContext(Dispatchers.IO) {
        // The payload is discarded, so success here means only an HTTP 2xx response whose envelope
        // status is above zero.
        when (val r = get(apiKey, apiHash, "$instanceId/reboot")) {
            is CloudConeOutcome.Ok -> CloudConeOutcome.Ok(Unit)
            is CloudConeOutcome.Err -> r
        }
    }

    /** 发起一次 GET，返回解包后的 `__data` 对象。 */
    internal fun get(apiKey: String, apiHash: String, path: String): CloudConeOutcome<JSONObject> {
        return try {
            val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("App-Secret", apiKey)
                setRequestProperty("Hash", apiHash)
            }
            try {
                // Reading responseCode is what sends the request, so connect and timeout
                // exceptions surface here and reach the outer catch clauses.
                val code = conn.responseCode
                SpLog.d("CloudConeClient", "GET $path http=$code")
                // errorStream can be null on a non-2xx reply, so the null-safe chain turns that
                // case into an empty body instead of throwing.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val respText = stream?.bufferedReader()?.readText().orEmpty()
                if (code !in 200..299) {
                    // The error body is read but dropped, and the HTTP code becomes the format
                    // argument: a 401 reply gives Err(cloudcone_error_http, [401]).
                    return CloudConeOutcome.Err(R.string.cloudcone_error_http, listOf(code))
                }
                parseEnvelope(respText)
            } finally {
                // This finally block also runs on the early return above, so the connection is
                // disconnected on every path once it is opened.
                conn.disconnect()
            }
        } catch (e: UnknownHostException) {
            CloudConeOutcome.Err(R.string.cloudcone_error_no_network)
        } catch (e: ConnectException) {
            CloudConeOutcome.Err(R.string.cloudcone_error_no_network)
        } catch (e: SocketTimeoutException) {
            CloudConeOutcome.Err(R.string.cloudcone_error_timeout)
        } catch (e: IOException) {
            // UnknownHostException, ConnectException and SocketTimeoutException are subclasses of
            // IOException, so they must stay above this clause to keep their own messages.
            CloudConeOutcome.Err(R.string.cloudcone_error_network)
        } catch (e: JSONException) {
            CloudConeOutcome.Err(R.string.cloudcone_error_parse)
        }
    }

    /** 解析信封，`status>0` 时提取 `__data` 对象；`status<=0` 时报错。 */
    private fun parseEnvelope(respText: String): CloudConeOutcome<JSONObject> {
        return try {
            val root = JSONObject(respText)
            // A missing status counts as 0 and therefore as failure. The body
            // {"status":1,"__data":{}} succeeds, while {"message":"Invalid key"} returns that
            // message.
            val status = root.optInt("status", 0)
            if (status <= 0) {
                // optString gives an empty string for a missing key, so this check covers both
                // absent and whitespace-only messages.
                val msg = root.optString("message").takeIf { it.isNotBlank() }
                if (msg != null) {
                    CloudConeOutcome.Err(R.string.cloudcone_server_message, listOf(msg))
                } else {
                    CloudConeOutcome.Err(R.string.cloudcone_error_server)
                }
            } else {
                // A missing or non-object __data becomes an empty object, which gives an empty
                // list from parseInstanceList and cloudcone_error_no_info from parseInfo.
                CloudConeOutcome.Ok(root.optJSONObject("__data") ?: JSONObject())
            }
        } catch (e: JSONException) {
            CloudConeOutcome.Err(R.string.cloudcone_error_parse)
        }
    }

    // ── 解析 ──────────────────────────────────────────────────────

    /** 提取 data.instances（实例对象数组）为条目列表，跳过无 id 的项。 */
    internal fun parseInstanceList(data: JSONObject): CloudConeOutcome<List<CloudConeInstanceSummary>> {
        return try {
            // A missing or non-array instances field counts as success with no rows, not as an
            // error.
            val arr = data.optJSONArray("instances")
                ?: return CloudConeOutcome.Ok(emptyList())
            val rows = ArrayList<CloudConeInstanceSummary>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not objects or have no usable id are skipped, so the result can
                // be shorter than the array.
                val obj = arr.optJSONObject(i) ?: continue
                val id = optText(obj, "id") ?: continue
                // Blank values are skipped in this fallback chain. With {"id":42,"hostname":" "}
                // and no distro or mainip, the label becomes "42", because optText stringifies
                // numbers.
                val label = optText(obj, "hostname")
                    ?: optText(obj, "distro")
                    ?: optText(obj, "mainip")
                    ?: id
                rows.add(CloudConeInstanceSummary(id = id, label = label))
            }
            CloudConeOutcome.Ok(rows)
        } catch (e: JSONException) {
            CloudConeOutcome.Err(R.string.cloudcone_error_parse)
        }
    }

    /**
     * 解析 info 响应。data.instances 既可能是单个对象，也可能是数组
     * （两种都兼容），取第一个对象。
     */
    internal fun parseInfo(instanceId: String, data: JSONObject): CloudConeOutcome<CloudConeInfo> {
        return try {
            val obj: JSONObject = when (val inst = data.opt("instances")) {
                is JSONObject -> inst
                is JSONArray -> inst.optJSONObject(0) ?: return CloudConeOutcome.Err(R.string.cloudcone_error_no_info)
                else -> return CloudConeOutcome.Err(R.string.cloudcone_error_no_info)
            }

            val bandwidth = obj.optJSONObject("bandwidth")
            val disk = obj.optJSONObject("disk")
            // 缺失或非有限的 usage 记为 null。
            val usagePercent: Float? = bandwidth?.let {
                // The NaN default marks a usage that is missing or not numeric, and the check
                // below treats it like an infinite value.
                val v = it.optDouble("usage", Double.NaN)
                if (v.isNaN() || v.isInfinite()) null else v.toFloat()
            }

            CloudConeOutcome.Ok(
                CloudConeInfo(
                    id = instanceId,
                    status = optText(obj, "status"),
                    hostname = optText(obj, "hostname"),
                    mainIp = optText(obj, "mainip"),
                    template = optText(obj, "template"),
                    cpu = optText(obj, "cpu"),
                    ramGb = optText(obj, "ram"),
                    diskGb = disk?.let { optText(it, "total") },
                    bandwidthUsedGb = bandwidth?.let { optText(it, "used") },
                    bandwidthTotalTb = bandwidth?.let { optText(it, "total") },
                    bandwidthUsagePercent = usagePercent,
                ),
            )
        } catch (e: JSONException) {
            CloudConeOutcome.Err(R.string.cloudcone_error_parse)
        }
    }

    /** 取字段为可读文本：缺失/空白/JSON null 一律返回 null。 */
    private fun optText(obj: JSONObject, name: String): String? {
        // isNull is true for both a missing key and JSON null. It must run first, because
        // JSONObject.NULL would otherwise stringify to the text "null".
        if (obj.isNull(name)) return null
        return obj.opt(name)?.toString()?.takeIf { it.isNotBlank() }
    }

    /**
     * Both values are in milliseconds, as HttpURLConnection expects; reads may take twice as long
     * as connecting.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
}
