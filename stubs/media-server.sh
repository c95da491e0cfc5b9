#!/usr/bin/env bash
# Starts or stops the RTMP media server (nginx with its RTMP module) on 127.0.0.1:1935, with
# stubs/nginx.conf; it records what is published under target/nginx/record.
# Usage: stubs/media-server.sh start|stop
set -euo pipefail
cd "$(dirname "$0")/.."
target="$PWD/target"

case "${1:-}" in
    start)
        if ! command -v nginx >/dev/null || [ ! -f /usr/lib/nginx/modules/ngx_rtmp_module.so ]; then
            apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends nginx-light libnginx-mod-rtmp
        fi
        mkdir -p "$target/nginx/record"
        sed "s|@TARGET@|$target|g" stubs/nginx.conf > "$target/nginx/nginx.conf"
        "$0" stop
        nginx -e "$target/nginx/error.log" -p "$target/nginx" -c "$target/nginx/nginx.conf"
        ;;
    stop)
        if [ -f "$target/nginx/nginx.pid" ]; then
            pid=$(cat "$target/nginx/nginx.pid")
            kill "$pid" 2>/dev/null || true
            while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
            rm -f "$target/nginx/nginx.pid"
        fi
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
