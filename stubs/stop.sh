#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started, and waits until each has exited.
here=$(cd "$(dirname "$0")" && pwd)
run=${STUBS_RUN_DIR:-$here/../target/stubs}
for pidfile in "$run"/*.pid; do
  [ -f "$pidfile" ] || continue
  pid=$(cat "$pidfile")
  kill "$pid" 2>/dev/null || true
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  rm -f "$pidfile"
done
