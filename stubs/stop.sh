#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started.
here=$(cd "$(dirname "$0")" && pwd)
run=${STUBS_RUN_DIR:-$here/../target/stubs}
for pidfile in "$run"/*.pid; do
  [ -f "$pidfile" ] || continue
  kill "$(cat "$pidfile")" 2>/dev/null || true
  rm -f "$pidfile"
done
