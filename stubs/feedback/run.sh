#!/usr/bin/env bash
# Runs the feedback stand-in (FeedbackServer.java) in the foreground on 127.0.0.1:<port> (default
# 8460), HTTPS with the certificate of the stand-in CA (stubs/cloud/tls/server.p12). Needs Gson in
# the local Maven repository (stubs/start.sh fetches it).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8460}
repo=${MAVEN_REPO:-$HOME/.m2/repository}
gson=$repo/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.9 >/dev/null
exec java -cp "$gson" "$here/FeedbackServer.java" "$here/seed.json" "$here/../cloud/tls" "$port"
