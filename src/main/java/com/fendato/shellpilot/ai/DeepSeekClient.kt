/*
 * Sends chat-completion requests to an OpenAI-compatible HTTP endpoint and turns each reply into
 * an AiOutcome. Each public method pairs a system prompt from AiPrompts with the user's text and
 * calls chat, which runs requestOnce on the IO dispatcher. requestOnce serializes the JSON body,
 * POSTs it and reads either the success or the error stream, then hands the text to parseContent
 * or mapHttpError. Caught network and JSON failures come back as Err with a string resource id
 * instead of being thrown. The object shares only constants, and each call opens and disconnects
 * its own connection.
 */
package com.fendato.shellpilot.ai

import com.fendato.shellpilot.R
import com.fendato.shellpilot.util.SpLog
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * DeepSeek（deepseek-flash，OpenAI 兼容）API 客户端。
 *
 * 走 OpenAI 兼容接口：
 * POST https://api.deepseek.com/chat/completions ，Bearer 鉴权，choices[0].message.content。
 * 用 HttpURLConnection 手写最小实现，无 SDK 依赖。
 *
 * 每个调用方封装成人话方法：
 *   [generateCommand]（AI 生成命令）/ [explainError]（AI 详解报错）/ [analyzeLog]（日志分析)，
 * 均返回 [AiOutcome]（错误以字符串资源 id 表示，不在此硬编码中文）。
 * 底层 [chat] 在 IO 线程统一处理 HTTP、网络/超时/解析错误。
 *
 * 字节边界：write 用 use{} 确保输出流关闭；errorStream 可能为 null 用 ?: ""。
 */
object DeepSeekClient {

    /**
     * Must end with a slash, because requestOnce appends "chat/completions" directly to it.
     */
    private const val BASE_URL = "https://api.deepseek.com/"
    /** 模型名 deepseek-flash，走 OpenAI 兼容 chat/completions。 */
    const val MODEL = "deepseek-flash"
    // 网络耗时上限（毫秒）：连接 15s + 读取 60s。
    private const val CONNECT_TIMEOUT_MS = 15_000
    /**
     * Both a connect timeout and a read timeout surface as SocketTimeoutException, so either one
     * becomes ai_timeout.
     */
    private const val READ_TIMEOUT_MS = 60_000

    /**
     * The role is sent verbatim as the JSON "role" field; the callers here only use "system" and
     * "user".
     */
    private data class ChatMessage(val role: String, val content: String)

    /**
     * AI 生成命令：返回 AiOutcome.Ok(清理后的纯命令) / Err(人话错误 id)。
     * 清理由 AiPrompts.cleanCommand 完成，清理后为空则视为没有命令。
     */
    suspend fun generateCommand(apiKey: String, request: String): AiOutcome {
        val messages = listOf(
            ChatMessage("system", AiPrompts.commandSystemPrompt()),
            ChatMessage("user", request)
        )
        /**
         * Uses a low temperature and a small token cap, and an Err from chat is passed back
         * unchanged.
         */
        return when (val r = chat(apiKey, messages, temperature = 0.2, maxTokens = 512)) {
            is AiOutcome.Ok -> {
                val cmd = AiPrompts.cleanCommand(r.text)
                // When cleaning leaves an empty string, the reply counts as having no command, not
                // as an empty success.
                if (cmd.isEmpty()) AiOutcome.Err(R.string.ai_no_command) else AiOutcome.Ok(cmd)
            }
            is AiOutcome.Err -> r
        }
    }

    /**
     * AI 详解报错：返回 AiOutcome.Ok(解释文本) / Err(人话错误 id)。
     */
    suspend fun explainError(apiKey: String, output: String): AiOutcome {
        val messages = listOf(
            ChatMessage("system", AiPrompts.explainSystemPrompt()),
            ChatMessage("user", output)
        )
        // Same flow as analyzeLog, differing only in prompt and token cap; the Ok text is trimmed
        // of surrounding whitespace.
        return when (val r = chat(apiKey, messages, temperature = 0.5, maxTokens = 1024)) {
            is AiOutcome.Ok -> AiOutcome.Ok(r.text.trim())
            is AiOutcome.Err -> r
        }
    }

    /**
     * AI 分析日志：返回 AiOutcome.Ok(分析文本) / Err(人话错误 id)。
     */
    suspend fun analyzeLog(apiKey: String, log: String): AiOutcome {
        val messages = listOf(
            ChatMessage("system", AiPrompts.logAnalysisSystemPrompt()),
            ChatMessage("user", log)
        )
        return when (val r = chat(apiKey, messages, temperature = 0.5, maxTokens = 1536)) {
            is AiOutcome.Ok -> AiOutcome.Ok(r.text.trim())
            is AiOutcome.Err -> r
        }
    }

    /**
     * withContext moves the blocking HttpURLConnection work off the caller's dispatcher, so the
     * public methods can be called from the main thread.
     */
    private suspend fun chat(apiKey: String, messages: List<ChatMessage>, temperature: Double, maxTokens: Int): AiOutcome =
        withContext(Dispatchers.IO) {
            requestOnce(apiKey, messages, temperature, maxTokens)
        }

    /**
     * 单次请求（DeepSeek OpenAI 兼容 chat/completions）。
     * body 含 model、messages、temperature、max_tokens，并关闭思考模式（thinking disabled）。
     */
    private fun requestOnce(apiKey: String, messages: List<ChatMessage>, temperature: Double, maxTokens: Int): AiOutcome {
        // Nullable so that finally can disconnect only when a connection object was actually
        // created.
        var conn: HttpURLConnection? = null
        return try {
            val body = JSONObject().apply {
                put("model", MODEL)
                put(
                    "messages",
                    JSONArray().apply {
                        messages.forEach { m ->
                            put(JSONObject().apply { put("role", m.role); put("content", m.content) })
                        }
                    }
                )
                put("temperature", temperature)
                put("max_tokens", maxTokens)
                // 关闭思考模式
                put("thinking", JSONObject().apply { put("type", "disabled") })
            }.toString()

            conn = (URL(BASE_URL + "chat/completions").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $apiKey")
            }
            // Writing the body opens the connection, and use{} closes the output stream before
            // responseCode is read.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            val httpCode = conn.responseCode
            SpLog.d("DeepSeekClient", "chat model=$MODEL http=$httpCode")

            // For a non-2xx code, inputStream would throw, so the error stream is read instead; it
            // may be null, which yields "".
            val stream = if (httpCode in 200..299) conn.inputStream else conn.errorStream
            val respText = stream?.let { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""

            // Returning from inside try still runs the finally block, so the connection is
            // disconnected on this path too.
            if (httpCode !in 200..299) {
                return mapHttpError(httpCode, respText)
            }
            parseContent(respText)
        } catch (e: java.net.UnknownHostException) {
            // These three catches come before IOException because all of them are IOException
            // subclasses; in the reverse order they would never be reached.
            AiOutcome.Err(R.string.ai_no_network)
        } catch (e: java.net.ConnectException) {
            AiOutcome.Err(R.string.ai_no_network)
        } catch (e: java.net.SocketTimeoutException) {
            AiOutcome.Err(R.string.ai_timeout)
        } catch (e: java.io.IOException) {
            AiOutcome.Err(R.string.ai_network_error)
        } catch (e: org.json.JSONException) {
            // Body building can throw JSONException here, for example when put receives a NaN or
            // infinite temperature.
            AiOutcome.Err(R.string.ai_parse_failed)
        } finally {
            conn?.disconnect()
        }
    }

    /** 解析 choices[0].message.content。 */
    private fun parseContent(respText: String): AiOutcome {
        return try {
            val json = JSONObject(respText)
            // A missing key or an empty choices array throws JSONException; for example
            // {"choices":[]} fails at getJSONObject(0) and becomes ai_parse_failed.
            val message = json.getJSONArray("choices").getJSONObject(0).getJSONObject("message")
            AiOutcome.Ok(message.getString("content"))
        } catch (e: org.json.JSONException) {
            AiOutcome.Err(R.string.ai_parse_failed)
        }
    }

    /** HTTP 非 2xx 映射成人话错误。 */
    private fun mapHttpError(httpCode: Int, respText: String): AiOutcome.Err {
        // runCatching means a non-JSON error body, such as an HTML page, yields null instead of an
        // exception.
        val errObj = runCatching { JSONObject(respText).optJSONObject("error") }.getOrNull()
        val msg = errObj?.optString("message") ?: ""
        // Known codes take priority over any body message. For example, 404 with error.message
        // "Not found" gives ai_http_error_detail with args [404, "Not found"], while 404 with an
        // empty body gives ai_http_error with [404].
        return when (httpCode) {
            401 -> AiOutcome.Err(R.string.ai_invalid_key)
            402 -> AiOutcome.Err(R.string.ai_deepseek_no_balance)
            429 -> AiOutcome.Err(R.string.ai_rate_limited_http)
            500, 503 -> AiOutcome.Err(R.string.ai_deepseek_unavailable)
            else -> {
                // msg 非空时带上前 100 个字符；为空时退回只带 HTTP 码的变体。
                if (msg.isNotBlank()) AiOutcome.Err(R.string.ai_http_error_detail, listOf(httpCode, msg.take(100)))
                else AiOutcome.Err(R.string.ai_http_error, listOf(httpCode))
            }
        }
    }
}
