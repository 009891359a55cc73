/*
 * Converts terminal colour codes into Compose colours and finds a shell prompt at the start of a
 * plain-text line. promptSpans yields colour ranges in ascending order, and displayStyle applies
 * them per character over a StyledLine's own styles, replacing only the foreground.
 */
package com.fendato.shellpilot.terminal

import androidx.compose.ui.graphics.Color

/** 默认前景色 */
@Suppress("TopLevelPropertyNaming")
internal val DEFAULT_FG = Color(0xFF56E886)

@Suppress("TopLevelPropertyNaming")
internal val NO_BG = Color.Transparent

// ---------- prompt 高亮（基于纯文本）----------
// 经典 PS1：user@host:path#（root 为 #）或 $（普通用户）。
private val PROMPT_USER_HOST = Color(0xFF56B6C2) // 冷青：user@host
private val PROMPT_PATH = Color(0xFFE5C07B) // 暖金：:path
private val PROMPT_MARK = Color(0xFF33FF66) // 亮绿：# 或 $
private val PROMPT_COMMAND = Color(0xFFC678DD) // 紫：提示后的命令

// group: 1=user@host  2=path（可缺）  3=# 或 $  4=空格（可缺）  5=命令（可缺）
private val PROMPT_REGEX =
    Regex("^(?:\\([^)]*\\) )?([\\w.\\-]+@[\\w.\\-]+)(?::(\\S*))?([#\\$])( ?)(.*)\$")

/**
 * 检测行首 PS1 提示（如 `root@vm:/tmp# ls`），返回各段的着色区间。
 * - 无 `@` 时早返回，不进 regex。
 * - 命令部分只由 [displayStyle] 覆盖 fg。
 */
internal fun promptSpans(text: CharSequence): List<PromptSpan> {
    if (text.indexOf('@') < 0) return emptyList() // 快速拒绝：无 @ 行直接返回
    val m = PROMPT_REGEX.matchEntire(text) ?: return emptyList()
    val spans = ArrayList<PromptSpan>(4)
    val userHost = m.groups[1]!!
    val path = m.groups[2]
    // user@host 段一直延伸到 path 起点（含 ':'），无 path 时止于 host 末尾
    val cyanEnd = path?.range?.first ?: (userHost.range.last + 1)
    // For "root@vm:/tmp# ls" this gives [0,8) for "root@vm:", [8,12) for the path, [12,13) for '#'
    // and [14,16) for "ls"; an optional leading "(...) " prefix stays uncoloured.
    spans.add(PromptSpan(userHost.range.first, cyanEnd, PROMPT_USER_HOST))
    if (path != null && !path.range.isEmpty()) spans.add(PromptSpan(path.range.first, path.range.last + 1, PROMPT_PATH))
    val mark = m.groups[3]!!
    spans.add(PromptSpan(mark.range.first, mark.range.last + 1, PROMPT_MARK))
    // Group 5 always matches but may be empty, so a bare prompt adds no command span.
    m.groups[5]?.let {
        if (!it.range.isEmpty()) spans.add(PromptSpan(it.range.first, it.range.last + 1, PROMPT_COMMAND))
    }
    return spans
}

/**
 * 取字符 [i] 的最终样式：若被 [spans] 覆盖则覆盖前景色（保留该格原 bg/bold），否则原样。
 */
internal fun displayStyle(line: StyledLine, spans: List<PromptSpan>, i: Int): CellStyle {
    val st = line.styles[i]
    if (spans.isEmpty()) return st
    for (sp in spans) {
        when {
            // Stopping early relies on the spans being ascending and non-overlapping, as
            // promptSpans builds them.
            i < sp.start -> break
            i < sp.end -> return st.copy(fg = sp.color)
        }
    }
    return st
}

/** xterm 256 色：0-7 正常、8-15 高亮、16-231 色立方、232-255 灰阶。 */
internal fun xtermColor(n: Int): Color {
    val std = longArrayOf(0x3E4451, 0xE06C75, 0x98C379, 0xE5C07B, 0x61AFEF, 0xC678DD, 0x56B6C2, 0xABB2BF)
    val bright = longArrayOf(0x5C6370, 0xEF8A93, 0xB0DC8E, 0xF0CB8A, 0x7FC0F5, 0xD78CEF, 0x6FC6D3, 0xD0D4DB)
    return when {
        // A negative index falls back to the default foreground.
        n < 0 -> DEFAULT_FG
        n < 8 -> Color(0xFF000000L or std[n])
        n < 16 -> Color(0xFF000000L or bright[n - 8])
        n < 232 -> {
            val i = n - 16
            // Example: n=196 gives i=180, so r level 5 → 255, g level 0 → 0 and b level 0 → 0,
            // which is pure red.
            val r = xtermCubeLevel((i / 36) % 6)
            val g = xtermCubeLevel((i / 6) % 6)
            val b = xtermCubeLevel(i % 6)
            Color((0xFF000000L) or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong())
        }
        else -> {
            // 232 gives grey 8, and each step adds 10, so 255 gives 238.
            val v = 8 + (n - 232) * 10
            Color((0xFF000000L) or (v.toLong() shl 16) or (v.toLong() shl 8) or v.toLong())
        }
    }
}

/**
 * Level 0 stays at 0, and levels 1–5 give 95, 135, 175, 215 and 255.
 */
private fun xtermCubeLevel(x: Int): Int = if (x == 0) 0 else 55 + x * 40

internal fun rgbColor(r: Int, g: Int, b: Int): Color {
    // Out-of-range channels are clamped, for example 300 → 255 and -5 → 0, so the shifts never
    // spill into a neighbouring byte.
    val rr = r.coerceIn(0, 255)
    val gg = g.coerceIn(0, 255)
    val bb = b.coerceIn(0, 255)
    val v = (rr.toLong() shl 16) or (gg.toLong() shl 8) or bb.toLong()
    return Color(0xFF000000L or v)
}
