package com.fendato.shellpilot.terminal

/** AI 意图的处理模式。 */
internal enum class AiMode {
    /** 意图 → 命令。 */
    Command,

    /** 选中输出 → 解释。 */
    Explain,
}
