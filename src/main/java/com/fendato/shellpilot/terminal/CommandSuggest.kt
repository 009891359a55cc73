/*
 * Produces up to eight case-sensitive prefix completions for a typed command. It draws first on
 * the caller's history in the order given, then on a fixed list of common commands merged with
 * single-line built-in snippet commands. The built-in list is computed once, when the object
 * initialises. suggest keeps no state between calls, so the caller owns the contents and order of
 * the history.
 */
package com.fendato.shellpilot.terminal

import com.fendato.shellpilot.ui.snippets.BuiltinSnippets

/**
 * 内置常用命令表 +（按调用方传入的）历史按「最近使用优先」联想候选前缀匹配。
 *
 * 候选来源（按出现优先级，去重）：
 * 1. 调用方传入的历史命令（recentFirst，新→旧）
 * 2. 内置候选表（[BUILTIN_SUGGESTIONS]：内置命令 + 单行内置脚本）
 *
 * 截顶 [MAX_SUGGESTIONS] 条；前缀匹配区分大小写。
 */
object CommandSuggest {

    /**
     * Caps both the history pass and the built-in pass; once the cap is reached, later candidates
     * are not examined.
     */
    const val MAX_SUGGESTIONS = 8

    /**
     * 运维高频命令白名单（按用途大致分组；非穷举）。
     */
    val BUILTIN_COMMANDS: List<String> = listOf(
        // 文件 / 目录
        "ls",
        "cd",
        "pwd",
        "cat",
        "less",
        "tail",
        "head",
        "grep",
        "find",
        "cp",
        "mv",
        "rm",
        "mkdir",
        "touch",
        "chmod",
        "chown",
        "ln",
        // 进程 / 系统
        "ps",
        "top",
        "htop",
        "kill",
        "killall",
        "jobs",
        "bg",
        "fg",
        "df",
        "du",
        "free",
        "uptime",
        "uname",
        "whoami",
        "hostname",
        "date",
        // 网络
        "ss",
        "ip",
        "ping",
        "curl",
        "wget",
        "ssh",
        "scp",
        "rsync",
        // 压缩
        "tar",
        "gzip",
        "unzip",
        "zip",
        // 编辑
        "vim",
        "nano",
        // 服务 / 包管理
        "systemctl",
        "journalctl",
        "service",
        "apt",
        "dpkg",
        "dnf",
        "rpm",
        "docker",
        "nginx",
        "ufw",
        "iptables",
        // 开发
        "crontab",
        "git",
        "python3",
        "node",
        "npm",
        "openssl",
        // 代理 / 系统工具
        "certbot",
        "hysteria",
        "xray",
        "sing-box",
        "dmesg",
        "lsblk",
        "mount",
        "lsof",
        // Shell 内建 / 常用
        "echo",
        "env",
        "export",
        "alias",
        "history",
        "clear",
        "sudo",
        "su",
        "passwd",
        "reboot",
        "poweroff",
        "screen",
        "tmux",
        "nohup",
        "watch",
        // 文本处理
        "awk",
        "sed",
        "sort",
        "uniq",
        "wc",
        "cut",
        "tr",
        "xargs",
        "tee",
        "diff",
        // 校验 / 帮助
        "md5sum",
        "sha256sum",
        "which",
        "whereis",
        "man",
        "exit",
        "logout",
    )

    /** 内置命令表 + 内置脚本中的单行命令（去重）。 */
    val BUILTIN_SUGGESTIONS: List<String> = buildList {
        addAll(BUILTIN_COMMANDS)
        for (template in BuiltinSnippets.all) {
            val cmd = template.command
            // Multi-line snippet commands are left out, and a snippet equal to an earlier entry is
            // added only once, so command names keep their places ahead of snippets.
            if ('\n' !in cmd && !contains(cmd)) add(cmd)
        }
    }

    /**
     * 给定 [prefix]，从历史（已按「最近一条在前」排好）+ 内置候选表里筛出前缀匹配项。
     * @param historyRecentFirst 调用方传入的历史命令，**必须**是「最近使用的在前」顺序；
     *   同名以历史为优先。
     * @param prefix 用户当前已键入的前缀；空则返回空（联想条不出现）。
     */
    fun suggest(prefix: String, historyRecentFirst: List<String>): List<String> {
        if (prefix.isEmpty()) return emptyList()
        val out = ArrayList<String>(MAX_SUGGESTIONS)
        for (cmd in historyRecentFirst) {
            if (out.size >= MAX_SUGGESTIONS) break
            // An entry identical to the prefix is skipped, and a repeated history entry keeps only
            // its first, most recent position. For example, prefix "gi" with history [git status,
            // git status, gist] gives [git status, gist].
            if (cmd != prefix && cmd.startsWith(prefix) && !out.contains(cmd)) out.add(cmd)
        }
        if (out.size < MAX_SUGGESTIONS) {
            // Built-ins only fill the slots that are left over, so in the example above "git" from
            // the command list is appended third, after the history matches.
            for (cmd in BUILTIN_SUGGESTIONS) {
                if (out.size >= MAX_SUGGESTIONS) break
                if (cmd != prefix && cmd.startsWith(prefix) && !out.contains(cmd)) out.add(cmd)
            }
        }
        return out
    }
}
