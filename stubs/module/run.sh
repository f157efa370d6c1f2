#!/usr/bin/env bash
# Starts the Wi-Fi module stand-ins (ModuleServer.java) on loopback, unless they answer already:
# a split air conditioner's module on 8445 (mac 0A1B2C3D4E5F, network GE_MODULE_4E5F, access point
# password BCDFGHJK) and a water heater's on 8446 (mac 0A1B2C3D4E60, GE_MODULE_4E60, BCDFGHJL). They
# register with the cloud stand-in on 8443 and bring appliances online through the appliance
# stand-ins' control port 8450, so start those first (stubs/start.sh). The app reaches a module
# through the setting haierapp.moduleUrl (e.g. https://localhost:8445/).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=${STUBS_RUN_DIR:-$here/../../target/stubs}
mkdir -p "$run"
repo=${MAVEN_REPO:-$HOME/.m2/repository}
gson=$repo/com/google/code/gson/gson/2.8.9/gson-2.8.9.jar
[ -f "$gson" ] || mvn -B -q dependency:get -Dartifact=com.google.code.gson:gson:2.8.9 >/dev/null
port_open() { (exec 3<>/dev/tcp/127.0.0.1/"$1") 2>/dev/null; }
if ! port_open 8445; then
  nohup java -cp "$gson" "$here/ModuleServer.java" "$here/tls" https://localhost:8443/ http://127.0.0.1:8450/ \
    8445,0A1B2C3D4E5F,0e,BCDFGHJK 8446,0A1B2C3D4E60,00,BCDFGHJL > "$run/module.log" 2>&1 &
  echo $! > "$run/module.pid"
fi
for _ in $(seq 1 100); do port_open 8446 && exit 0; sleep 0.2; done
echo "module stand-in did not start (log in $run/module.log)" >&2
exit 1
