/*
 * Builds the system prompts for three AI tasks: turning a request into one shell command,
 * explaining errors in terminal output, and analysing service logs. Each prompt ends with the
 * shared SERVER_PROFILE text, which gives service names, file paths and known-good commands. The
 * explain and log prompts are written in Chinese and ask for Simplified Chinese answers. The
 * command prompt asks for bare output, and cleanCommand cuts a reply down to one line in case the
 * model still adds fences or extra lines.
 */
package com.fendato.shellpilot.ai

object AiPrompts {

    /**
     * Server context appended to every AI system prompt, so the models use the
     * right unit names and paths.
     */
    val SERVER_PROFILE = """Server profile: Debian GNU/Linux, logged in as root. Services: Hysteria2 proxy (systemd unit `hysteria-server`; the user calls it hy2 or hysteria — always use `hysteria-server` in systemctl/journalctl, never bare `hysteria`), xray (proxy core), nginx (web/reverse proxy). The user writes Chinese and often uses abbreviations like hy2 — understand them. Add `--no-pager` to systemctl status and journalctl commands. Key paths: Hysteria2 config `/etc/hysteria/config.yaml`, certificate `/etc/hysteria/fullchain.cer`; `/etc/hysteria/ech.pem` must be 640 root:hysteria (wrong permissions keep the service from starting). Known-correct commands:
`apt update && apt upgrade -y && apt autoremove -y && apt autoclean`
`apt install -y curl wget git vim htop net-tools unzip tree ncdu`
`dpkg -l | grep -i `
`systemctl restart nginx && systemctl status nginx`
`systemctl restart xray && systemctl status xray`
`dnf update -y && dnf autoremove -y && dnf clean all`
`dnf install -y curl wget git vim htop net-tools unzip tree`
`rpm -qa | grep -i `
`systemctl status hysteria-server --no-pager`
`systemctl restart hysteria-server`
`journalctl -u hysteria-server -n 100 --no-pager`
`journalctl -u hysteria-server -f`
`hysteria version`
`ss -ulnp | grep hysteria`
`cat /etc/hysteria/config.yaml`
`openssl x509 -in /etc/hysteria/fullchain.cer -noout -enddate`
`chown root:hysteria /etc/hysteria/ech.pem && chmod 640 /etc/hysteria/ech.pem`"""

    /**
     * Because SERVER_PROFILE is interpolated here and in both other prompts, any edit to the
     * profile reaches all three tasks.
     */
    fun commandSystemPrompt(): String =
        "You are a Linux shell assistant. The user describes a task in Chinese or English. " +
            "Reply with exactly ONE executable shell command for bash on Debian GNU/Linux, nothing else: " +
            "no explanation, no markdown, no code fences. $SERVER_PROFILE"

    fun explainSystemPrompt(): String =
        "你是一个 Linux 运维助手。用户会发来一段终端输出，请用简体中文解释其中的报错：" +
            "先说原因，再说怎么修复。简明扼要，不要编造没有出现的信息。" +
            "如果输出里没有报错，就直说没有发现报错。 $SERVER_PROFILE"

    fun logAnalysisSystemPrompt(): String =
        "你是一个 Linux 运维助手。用户会发来一段服务日志（journalctl 或日志文件），" +
            "请用简体中文分析：先说日志里有没有报错或异常（没有就直说一切正常，不要编造问题），" +
            "再说最可能的根因，最后给 1–3 条具体的修复建议（可附命令）。" +
            "简明扼要，分点列出；只依据日志里出现的信息，不要猜测没有出现的配置。 $SERVER_PROFILE"

    /** Returns the first non-empty line that isn't a code fence, trimmed. */
    fun cleanCommand(raw: String): String {
        // Example: "```bash\nls -la\n```" yields "ls -la". A reply of only fences or whitespace
        // yields "". Only the first line is kept, so a multi-line command loses its later lines.
        // Inline backticks, as in "`ls`", are not stripped because only lines starting with three
        // backticks are dropped.
        return raw.trim()
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("```") }
            .firstOrNull()
            .orEmpty()
    }
}
