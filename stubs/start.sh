#!/usr/bin/env bash
# Starts the stand-ins on loopback (see README): the cloud (REST + accounts) on 8443, and the same
# cloud with an unpinned certificate on 8444; the XMPP server (Debian's prosody, stubs/xmpp) on the
# xmppPort of stubs/cloud/seed.json (5222), fresh each time it starts; the appliances
# (stubs/appliances, one JVM, XMPP clients of every appliance of seed.json) with their control port
# on 8450. Needs prosody and openssl installed (apt-get install -y prosody openssl) and the Maven
# dependencies resolved (mvn -B test-compile or any build), for the Gson and Smack jars.
# Idempotent: a stand-in that answers already is left running.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${STUBS_RUN_DIR:-$here/../target/stubs}
mkdir -p "$run"
run=$(cd "$run" && pwd)
repo=${MAVEN_REPO:-$HOME/.m2/repository}
gson=$repo/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.9 >/dev/null
seed=$here/cloud/seed.json
control_port=8450

port_open() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
wait_port() { # $1 port, $2 tries of 0.2 s (default 100)
  for _ in $(seq 1 "${2:-100}"); do port_open "$1" && return 0; sleep 0.2; done
  echo "stand-in on port $1 did not start (logs in $run)" >&2; return 1
}

if ! port_open 8443; then
  nohup java -cp "$gson" "$here/cloud/CloudServer.java" "$here/cloud/seed.json" "$here/cloud/tls" 8443 8444 \
    > "$run/cloud.log" 2>&1 &
  echo $! > "$run/cloud.pid"
fi

# XMPP server: configuration from stubs/xmpp, certificate of stubs/cloud/tls/server.p12, empty store
# (the appliances' JVM registers the accounts of seed.json)
xmpp_port=$(sed -n 's/.*"xmppPort": *"\([0-9]*\)".*/\1/p' "$seed")
xrun=$run/xmpp
if ! port_open "$xmpp_port"; then
  command -v prosody >/dev/null || { echo "prosody is not installed: apt-get install -y prosody" >&2; exit 1; }
  rm -rf "$xrun"
  mkdir -p "$xrun/data" "$xrun/certs"
  sed -e "s#@RUN@#$xrun#g" -e "s#@PORT@#$xmpp_port#g" "$here/xmpp/prosody.cfg.lua" > "$xrun/prosody.cfg.lua"
  openssl pkcs12 -in "$here/cloud/tls/server.p12" -passin pass:changeit -nodes -nocerts -out "$xrun/certs/localhost.key"
  openssl pkcs12 -in "$here/cloud/tls/server.p12" -passin pass:changeit -nokeys -clcerts -out "$xrun/certs/localhost.crt"
  nohup prosody --config "$xrun/prosody.cfg.lua" -F > "$run/prosody.log" 2>&1 &
  echo $! > "$run/prosody.pid"
  # appliances of an earlier server start again with this one
  if [ -f "$run/appliances.pid" ]; then
    kill "$(cat "$run/appliances.pid")" 2>/dev/null || true
    rm -f "$run/appliances.pid"
  fi
  for _ in $(seq 1 50); do port_open "$control_port" || break; sleep 0.1; done
  if port_open "$control_port"; then
    echo "port $control_port is taken by a process that stubs/start.sh did not start" >&2; exit 1
  fi
fi

wait_port 8443
wait_port "$xmpp_port"

# Appliances: Smack and Gson jars from the local Maven repository
if ! port_open "$control_port"; then
  cp_file=$run/appliances.classpath
  if [ ! -s "$cp_file" ]; then
    mvn -B -q -o -f "$here/../pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp_file" \
      -DincludeGroupIds=org.igniterealtime.smack,org.jxmpp,org.minidns,com.google.code.gson >/dev/null 2>&1 \
    || mvn -B -q -f "$here/../pom.xml" dependency:build-classpath -Dmdep.outputFile="$cp_file" \
      -DincludeGroupIds=org.igniterealtime.smack,org.jxmpp,org.minidns,com.google.code.gson >/dev/null
  fi
  nohup java -cp "$(cat "$cp_file")" "$here/appliances/Appliances.java" "$seed" "$here/cloud/tls/ca.pem" \
    "$xrun/prosody.cfg.lua" "$control_port" > "$run/appliances.log" 2>&1 &
  echo $! > "$run/appliances.pid"
fi
wait_port "$control_port" 300

# Wi-Fi modules of new appliances (8445 split AC, 8446 water heater)
port_open 8445 || bash "$here/module/run.sh"

# Feedback SDK server
if ! port_open 8460; then
  nohup bash "$here/feedback/run.sh" 8460 > "$run/feedback.log" 2>&1 &
  echo $! > "$run/feedback.pid"
fi
wait_port 8460
echo "stand-ins running (logs in $run)"
