# STAND-IN (tests only): shared part of the systemctl / journalctl stand-ins (sourced, not run).
# Seeds $D with the app's default units on first use and offers unit_name and log_line.
unit_name() { printf '%s\n' "${1%.service}"; }
log_line() { echo "$(date '+%b %d %H:%M:%S') $(uname -n) $2[$$]: $3" >> "$D/$1.log"; }
if [ ! -d "$D" ]; then
    F=$D; D=$F.$$; mkdir -p "$D"
    echo "active running" > "$D/nginx";  log_line nginx nginx "nginx: configuration file /etc/nginx/nginx.conf test is successful"
    echo "active running" > "$D/xray";   log_line xray xray "Xray 1.8.24 started"
    echo "active running" > "$D/sshd";   log_line sshd sshd "Server listening on 0.0.0.0 port 22."
    echo "failed failed" > "$D/hysteria-server"
    log_line hysteria-server hysteria "server up and running"
    log_line hysteria-server hysteria "FATAL failed to load server config: open /etc/hysteria/ech.pem: permission denied"
    log_line hysteria-server systemd "hysteria-server.service: Main process exited, code=exited, status=1/FAILURE"
    # Seeded aside, then renamed at once, so a parallel call sees either nothing or the whole folder.
    mv -T "$D" "$F" 2>/dev/null || rm -rf "$D"; D=$F
fi
