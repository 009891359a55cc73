package com.fendato.shellpilot.terminal

/** 转义序列解析状态。 */
internal enum class PState { GROUND, ESC, ESC_SKIP_ONE, CSI, OSC, OSC_ESC, ST_SWALLOW, ST_ESC }
