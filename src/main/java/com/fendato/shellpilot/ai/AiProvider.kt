/*
 * Lists the supported AI providers with a stable id, display labels and API host.
 */
package com.fendato.shellpilot.ai

enum class AiProvider(
    val id: String,
    val displayName: String,
    val keyLabel: String,
    val host: String,
) {
    Zhipu(
        id = "zhipu",
        displayName = "Zhipu GLM",
        keyLabel = "Zhipu API Key",
        host = "open.bigmodel.cn",
    ),
    DeepSeek(
        id = "deepseek",
        displayName = "DeepSeek",
        keyLabel = "DeepSeek API Key",
        host = "api.deepseek.com",
    );

    companion object {
        /**
         * A null or unknown id, such as a stale stored value, falls back to Zhipu instead of
         * throwing.
         */
        fun fromId(id: String?): AiProvider {
            return entries.firstOrNull { it.id == id } ?: Zhipu
        }
    }
}
