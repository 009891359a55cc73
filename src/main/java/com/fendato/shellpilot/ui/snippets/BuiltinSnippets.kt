package com.fendato.shellpilot.ui.snippets

import androidx.annotation.StringRes
import com.fendato.shellpilot.R

/**
 * 内置模板：[os] 是筛选值（"common"、"Ubuntu / Debian"、"Rocky / RHEL / Alma"、"Hysteria2"），
 * 与 OS chip 发送的字面值一致。
 */
data class BuiltinTemplate(
    val os: String,
    @StringRes val titleRes: Int,
    @StringRes val descRes: Int,
    val command: String,
)

/** 内置模板表；CommandSuggest 也从这里取单行命令作联想候选。 */
object BuiltinSnippets {

    private const val COMMON = "common"
    private const val DEBIAN = "Ubuntu / Debian"
    private const val RHEL = "Rocky / RHEL / Alma"
    private const val HY2 = "Hysteria2"

    val all: List<BuiltinTemplate> = listOf(
        // ---- 通用 ----
        BuiltinTemplate(COMMON, R.string.snippets_tpl_uptime_kernel_title, R.string.snippets_tpl_uptime_kernel_desc,
            "uptime && uname -r"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_cpu_info_title, R.string.snippets_tpl_cpu_info_desc,
            "lscpu"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_memory_usage_title, R.string.snippets_tpl_memory_usage_desc,
            "free -h"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_disk_usage_title, R.string.snippets_tpl_disk_usage_desc,
            "df -h"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_inode_usage_title, R.string.snippets_tpl_inode_usage_desc,
            "df -i"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_disk_io_stats_title, R.string.snippets_tpl_disk_io_stats_desc,
            "vmstat -d"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_largest_dirs_title, R.string.snippets_tpl_largest_dirs_desc,
            "du -xh --max-depth=1 / 2>/dev/null | sort -rh | head -n 15"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_largest_files_title, R.string.snippets_tpl_largest_files_desc,
            "find / -xdev -type f -size +50M -exec du -h {} + 2>/dev/null | sort -rh | head -n 15"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_top_cpu_procs_title, R.string.snippets_tpl_top_cpu_procs_desc,
            "ps aux --sort=-%cpu | head -n 15"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_top_mem_procs_title, R.string.snippets_tpl_top_mem_procs_desc,
            "ps aux --sort=-%mem | head -n 15"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_process_tree_title, R.string.snippets_tpl_process_tree_desc,
            "ps -ef --forest"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_listening_ports_title, R.string.snippets_tpl_listening_ports_desc,
            "ss -tulnp"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_net_interfaces_title, R.string.snippets_tpl_net_interfaces_desc,
            "ip -br addr"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_net_stats_title, R.string.snippets_tpl_net_stats_desc,
            "ip -s link"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_public_ip_title, R.string.snippets_tpl_public_ip_desc,
            "curl -s https://ifconfig.me; echo"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_dns_check_title, R.string.snippets_tpl_dns_check_desc,
            "cat /etc/resolv.conf; getent hosts example.com"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_running_services_title, R.string.snippets_tpl_running_services_desc,
            "systemctl list-units --type=service --state=running --no-pager"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_failed_services_title, R.string.snippets_tpl_failed_services_desc,
            "systemctl --failed --no-pager"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_scheduled_tasks_title, R.string.snippets_tpl_scheduled_tasks_desc,
            "crontab -l; ls /etc/cron.d; systemctl list-timers --no-pager"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_sys_errors_today_title, R.string.snippets_tpl_sys_errors_today_desc,
            "journalctl -p err --since today --no-pager"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_oom_kills_title, R.string.snippets_tpl_oom_kills_desc,
            "journalctl -k --no-pager | grep -iE 'out of memory|killed process'"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_journal_disk_usage_title, R.string.snippets_tpl_journal_disk_usage_desc,
            "journalctl --disk-usage"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_current_logins_title, R.string.snippets_tpl_current_logins_desc,
            "who"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_recent_logins_title, R.string.snippets_tpl_recent_logins_desc,
            "last -n 20"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_failed_login_attempts_title, R.string.snippets_tpl_failed_login_attempts_desc,
            "lastb -n 20"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_failed_ssh_logins_title, R.string.snippets_tpl_failed_ssh_logins_desc,
            "journalctl -u ssh -u sshd --no-pager | grep -i 'failed password' | tail -n 20"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_login_shell_users_title, R.string.snippets_tpl_login_shell_users_desc,
            "grep -vE '(nologin|false)$' /etc/passwd"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_docker_containers_title, R.string.snippets_tpl_docker_containers_desc,
            "docker ps -a"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_docker_resources_title, R.string.snippets_tpl_docker_resources_desc,
            "docker stats --no-stream"),
        BuiltinTemplate(COMMON, R.string.snippets_tpl_docker_disk_usage_title, R.string.snippets_tpl_docker_disk_usage_desc,
            "docker system df"),
        // ---- Ubuntu / Debian（命令与 AiPrompts.SERVER_PROFILE 一致）----
        BuiltinTemplate(DEBIAN, R.string.snippets_tpl_debian_update_title, R.string.snippets_tpl_debian_update_desc,
            "apt update && apt upgrade -y && apt autoremove -y && apt autoclean"),
        BuiltinTemplate(DEBIAN, R.string.snippets_tpl_debian_install_tools_title, R.string.snippets_tpl_debian_install_tools_desc,
            "apt install -y curl wget git vim htop net-tools unzip tree ncdu"),
        BuiltinTemplate(DEBIAN, R.string.snippets_tpl_debian_find_packages_title, R.string.snippets_tpl_debian_find_packages_desc,
            "dpkg -l | grep -i "),
        BuiltinTemplate(DEBIAN, R.string.snippets_tpl_debian_restart_nginx_title, R.string.snippets_tpl_debian_restart_nginx_desc,
            "systemctl restart nginx && systemctl status nginx"),
        // ---- Rocky / RHEL / Alma ----
        BuiltinTemplate(RHEL, R.string.snippets_tpl_rhel_update_title, R.string.snippets_tpl_rhel_update_desc,
            "dnf update -y && dnf autoremove -y && dnf clean all"),
        BuiltinTemplate(RHEL, R.string.snippets_tpl_rhel_install_tools_title, R.string.snippets_tpl_rhel_install_tools_desc,
            "dnf install -y curl wget git vim htop net-tools unzip tree"),
        BuiltinTemplate(RHEL, R.string.snippets_tpl_rhel_find_packages_title, R.string.snippets_tpl_rhel_find_packages_desc,
            "rpm -qa | grep -i "),
        BuiltinTemplate(RHEL, R.string.snippets_tpl_rhel_restart_nginx_title, R.string.snippets_tpl_rhel_restart_nginx_desc,
            "systemctl restart nginx && systemctl status nginx"),
        // ---- Hysteria2（systemd 单元是 hysteria-server）----
        BuiltinTemplate(HY2, R.string.snippets_tpl_hy2_restart_title, R.string.snippets_tpl_hy2_restart_desc,
            "systemctl restart hysteria-server && systemctl status hysteria-server --no-pager"),
    )
}
