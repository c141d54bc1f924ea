#!/usr/bin/env bash
# Starts the ePlex stand-in (127.0.0.1:18443), mosquitto (TLS 8883, plain 1883), the tunnel gateway (tinyproxy,
# 127.0.0.1:8888) and the platform stand-in's main
# with stubs/platform.properties; the main reads operator commands from standard input. Logs: target/run/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
RUN=target/run
mkdir -p "$RUN/certs"
rm -f "$RUN/certs/"*
java -cp "$CP" eplexstandin.EPlexStandIn 18443 stubs/eplex-seed.json "$RUN/certs" > "$RUN/eplex.log" 2>&1 &
PIDS=$!
trap 'kill $PIDS 2>/dev/null || true' EXIT
for _ in $(seq 60); do [ -f "$RUN/certs/broker.key" ] && break; sleep 0.5; done
(cd "$RUN/certs" && exec mosquitto -c ../../../stubs/mosquitto.conf) > "$RUN/mosquitto.log" 2>&1 &
PIDS="$PIDS $!"
tinyproxy -d -c stubs/tinyproxy.conf > "$RUN/tinyproxy.log" 2>&1 &
PIDS="$PIDS $!"
java -cp "$CP" platformstandin.PlatformMainKt stubs/platform.properties
