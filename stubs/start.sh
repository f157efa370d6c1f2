#!/usr/bin/env bash
# Starts the stand-ins on loopback (see README): the cloud (REST + accounts) on 8443, and the same
# cloud with an unpinned certificate on 8444. Needs the Maven dependencies resolved (mvn -B test-compile
# or any build), for the Gson jar. Idempotent: a stand-in that answers already is left running.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${STUBS_RUN_DIR:-$here/../target/stubs}
mkdir -p "$run"
repo=${MAVEN_REPO:-$HOME/.m2/repository}
gson=$repo/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.9 >/dev/null

wait_port() { # $1 port
  for _ in $(seq 1 100); do (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null && return 0; sleep 0.2; done
  echo "stand-in on port $1 did not start" >&2; return 1
}

if ! (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null; then
  nohup java -cp "$gson" "$here/cloud/CloudServer.java" "$here/cloud/seed.json" "$here/cloud/tls" 8443 8444 \
    > "$run/cloud.log" 2>&1 &
  echo $! > "$run/cloud.pid"
fi
wait_port 8443
echo "stand-ins running (logs in $run)"
