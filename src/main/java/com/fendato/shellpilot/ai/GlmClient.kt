/*
 * Sends chat requests to the GLM chat-completions endpoint and turns each reply into an AiOutcome,
 * either the model's text or a string-resource error. The three public operations each build a
 * system prompt plus a user message, call chat, and post-process a successful reply. chat runs on
 * the IO dispatcher and retries once on a rate-limit error. requestOnce performs one HTTP POST,
 * then either parses the first choice's content or maps the HTTP status and GLM error code to an
 * error.
 */
package com.fendato.shellpilot.ai

import com.fendato.shellpilot.R
import com.fendato.shellpilot.util.SpLog
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 智谱 GLM API 封装
 */
object GlmClient {

    /**
     * The endpoint is formed by appending "chat/completions", so this base must keep its trailing
     * slash.
     */
    private const val BASE_URL = "https://open.bigmodel.cn/api/paas/v4/"
    /**
     * Sent as the model field of every request and written to each log line.
     */
    const val MODEL = "glm-4.7-flash"

    // 超时（毫秒）
    private const val CONNECT_TIMEOUT_MS = 15_000
    /**
     * Read timeout covers waiting for the response; expiry surfaces as SocketTimeoutException and
     * becomes ai_timeout.
     */
    private const val READ_TIMEOUT_MS = 60_000

    // 1302（速率限制）等待后重试一次
    private const val RATE_LIMIT_RETRY_DELAY_MS = 5_000L

    /** 生成 Shell 命令 */
    suspend fun generateCommand(apiKey: String, request: String): AiOutcome {
        val messages = listOf(
            ChatMessage(role = "system", content = AiPrompts.commandSystemPrompt()),
            ChatMessage(role = "user", content = request)
        )
        // A successful reply still fails with ai_no_command when cleanCommand leaves nothing, so
        // callers never receive an empty command.
        val res = chat(apiKey, messages, temperature = 0.2, maxTokens = 512)
        return when (res) {
            is AiOutcome.Ok -> {
                val cmd = AiPrompts.cleanCommand(res.text)
                if (cmd.isEmpty()) AiOutcome.Err(R.string.ai_no_command) else AiOutcome.Ok(cmd)
            }
            is AiOutcome.Err -> res
        }
    }

    /** 解释终端输出的错误信息 */
    suspend fun explainError(apiKey: String, output: String): AiOutcome {
        val messages = listOf(
            ChatMessage(role = "system", content = AiPrompts.explainSystemPrompt()),
            ChatMessage(role = "user", content = output)
        )
        // Only successful text is trimmed; errors pass through unchanged.
        val res = chat(apiKey, messages, temperature = 0.5, maxTokens = 1024)
        return when (res) {
            is AiOutcome.Ok -> AiOutcome.Ok(res.text.trim())
            is AiOutcome.Err -> res
        }
    }

    /** AI 分析日志 */
    suspend fun analyzeLog(apiKey: String, log: String): AiOutcome {
        val messages = listOf(
            ChatMessage(role = "system", content = AiPrompts.logAnalysisSystemPrompt()),
            ChatMessage(role = "user", content = log)
        )
        // Uses the largest token limit of the three operations; otherwise handled like
        // explainError.
        val res = chat(apiKey, messages, temperature = 0.5, maxTokens = 1536)
        return when (res) {
            is AiOutcome.Ok -> AiOutcome.Ok(res.text.trim())
            is AiOutcome.Err -> res
        }
    }

    /**
     * Serialized into the messages array as role/content objects in list order.
     */
    private data class ChatMessage(val role: String, val content: String)

    /**
     * 核心对话调用（所有操作均在 IO 线程执行）。
     * 速率限制（1302）等待后自动重试一次；其余错误直接返回。
     */
    private suspend fun chat(
        apiKey: String,
        messages: List<ChatMessage>,
        temperature: Double,
        maxTokens: Int
    ): AiOutcome = withContext(Dispatchers.IO) {
        /**
         * Placeholder only; the loop always runs at least once and overwrites it.
         */
        var last: AiOutcome = AiOutcome.Err(R.string.ai_request_failed)
        /**
         * At most two attempts: a first Err with rateLimited triggers a 5 s wait and one retry.
         * Any other result, or a second rate limit, is returned as is.
         */
        for (attempt in 0..1) {
            last = requestOnce(apiKey, messages, temperature, maxTokens)
            if (last !is AiOutcome.Err || !last.rateLimited) break
            if (attempt == 0) delay(RATE_LIMIT_RETRY_DELAY_MS)
        }
        last
    }

    /**
     * 单次 HTTP 调用；解析 message.content，或映射为 AiOutcome.Err。
     */
    private fun requestOnce(
        apiKey: String,
        messages: List<ChatMessage>,
        temperature: Double,
        maxTokens: Int
    ): AiOutcome {
        // IOException subclasses are caught before IOException itself, so DNS and connect failures
        // map to ai_no_network and timeouts to ai_timeout.
        return try {
            val body = JSONObject().apply {
                put("model", MODEL)
                put("messages", JSONArray().apply {
                    messages.forEach { msg ->
                        put(JSONObject().apply {
                            put("role", msg.role)
                            put("content", msg.content)
                        })
                    }
                })
                put("temperature", temperature)
                put("max_tokens", maxTokens)
            }.toString()

            val conn = (URL("${BASE_URL}chat/completions").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                // The key is sent as a Bearer token; a rejected key yields HTTP 401.
                setRequestProperty("Authorization", "Bearer $apiKey")
            }

            try {
                // Writing the body before reading responseCode is required; the request is sent
                // when the status is read.
                conn.outputStream.use { it.write(body.toByteArray()) }

                val httpCode = conn.responseCode
                SpLog.d("GlmClient", "chat model=$MODEL http=$httpCode")

                val stream = if (httpCode in 200..299) conn.inputStream else conn.errorStream
                // errorStream can be null for some failures, giving an empty body that
                // mapHttpError treats as having no code or message.
                val respText = stream?.bufferedReader()?.readText().orEmpty()

                if (httpCode in 200..299) parseContent(respText) else mapHttpError(httpCode, respText)
            } finally {
                // Runs even when parsing throws, so the connection is released on every path.
                conn.disconnect()
            }
        } catch (e: UnknownHostException) {
            AiOutcome.Err(R.string.ai_no_network)
        } catch (e: java.net.ConnectException) {
            AiOutcome.Err(R.string.ai_no_network)
        } catch (e: java.net.SocketTimeoutException) {
            AiOutcome.Err(R.string.ai_timeout)
        } catch (e: java.io.IOException) {
            AiOutcome.Err(R.string.ai_network_error)
        } catch (e: JSONException) {
            AiOutcome.Err(R.string.ai_parse_failed)
        }
    }

    /**
     * Reads choices[0].message.content; a missing array, empty choices or absent field all become
     * ai_parse_failed.
     */
    private fun parseContent(respText: String): AiOutcome {
        return try {
            val content = JSONObject(respText)
                .getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
            AiOutcome.Ok(content)
        } catch (e: JSONException) {
            AiOutcome.Err(R.string.ai_parse_failed)
        }
    }

    private fun mapHttpError(httpCode: Int, respText: String): AiOutcome.Err {
        // A body that is not JSON leaves code and msg empty instead of throwing.
        val errObj = runCatching { JSONObject(respText).optJSONObject("error") }.getOrNull()
        val code = errObj?.optString("code").orEmpty()
        val msg = errObj?.optString("message").orEmpty()

        // Order matters: a 429 response whose body carries code 1302 hits the 1302 branch first,
        // so it is marked rateLimited and retried. A bare 429 maps to ai_rate_limited_http and is
        // not retried.
        return when {
            httpCode == 401 -> AiOutcome.Err(R.string.ai_invalid_key)

            // — GLM 业务错误码 —
            code == "1302" -> AiOutcome.Err(R.string.ai_rate_limited, rateLimited = true)
            code == "1305" -> AiOutcome.Err(R.string.ai_glm_busy)
            code == "1301" -> AiOutcome.Err(R.string.ai_glm_sensitive)
            code == "1113" -> AiOutcome.Err(R.string.ai_glm_overdue)

            httpCode == 429 -> AiOutcome.Err(R.string.ai_rate_limited_http)

            // The server message is cut to 100 characters before being formatted with the status
            // code.
            msg.isNotBlank() -> AiOutcome.Err(
                R.string.ai_http_error_detail,
                formatArgs = listOf(httpCode, msg.take(100))
            )
            else -> AiOutcome.Err(R.string.ai_http_error, formatArgs = listOf(httpCode))
        }
    }
}
