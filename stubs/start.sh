#!/bin/bash
# Stand-in for the app's web server (the real one can't be had), for local runs and tests.
# Builds stubs/server if needed, makes the TLS key store and trust store, starts mosquitto (MQTT, port 1883)
# and the stand-in server (HTTP 80, HTTPS 443) in the background, and waits until it answers.
# Idempotent: does nothing for what is already running.  Usage: stubs/start.sh [start|stop|restart]
set -euo pipefail

STUBS=$(cd "$(dirname "$0")" && pwd)
SERVER="$STUBS/server"
TARGET="$SERVER/target"
JAR="$TARGET/standin-server.jar"
PIDFILE="$TARGET/server.pid"
LOG="$TARGET/server.log"
KEYSTORE="$TARGET/keystore.jks"
TRUSTSTORE="$TARGET/truststore.jks"
STOREPASS=changeit
MQTT_CONF="$TARGET/mosquitto.conf"
MQTT_PID="$TARGET/mosquitto.pid"

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

server_answers() {
    curl -s -o /dev/null --max-time 2 http://localhost:80/
}

stop() {
    if [ -f "$PIDFILE" ]; then
        kill "$(cat "$PIDFILE")" 2>/dev/null || true
        rm -f "$PIDFILE"
    fi
    if [ -f "$MQTT_PID" ]; then
        kill "$(cat "$MQTT_PID")" 2>/dev/null || true
        rm -f "$MQTT_PID"
    fi
}

build() {
    local newest
    newest=$(find "$SERVER/src" "$SERVER/pom.xml" -newer "$JAR" 2>/dev/null | head -1 || true)
    if [ ! -f "$JAR" ] || [ -n "$newest" ]; then
        echo "stubs/start.sh: building the stand-in server"
        mvn -q -o -f "$SERVER/pom.xml" package >/dev/null 2>&1 || mvn -q -f "$SERVER/pom.xml" package
    fi
}

make_stores() {
    if [ ! -f "$KEYSTORE" ] || [ ! -f "$TRUSTSTORE" ]; then
        rm -f "$KEYSTORE" "$TRUSTSTORE" "$TARGET/server.cer"
        keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
            -dname CN=www.podservice.example -ext SAN=dns:www.podservice.example,dns:podservice.example \
            -storetype JKS -keystore "$KEYSTORE" -storepass "$STOREPASS" -keypass "$STOREPASS" >/dev/null 2>&1
        keytool -exportcert -rfc -alias server -keystore "$KEYSTORE" -storepass "$STOREPASS" \
            -file "$TARGET/server.cer" >/dev/null 2>&1
        keytool -importcert -noprompt -alias server -file "$TARGET/server.cer" \
            -storetype JKS -keystore "$TRUSTSTORE" -storepass "$STOREPASS" >/dev/null 2>&1
    fi
}

start_mqtt() {
    if port_open 1883; then
        return
    fi
    if ! command -v mosquitto >/dev/null 2>&1; then
        echo "stubs/start.sh: mosquitto is not installed; push messages will not be published" >&2
        return
    fi
    cat > "$MQTT_CONF" <<CONF
# Stand-in MQTT broker settings for local runs and tests (written by stubs/start.sh)
listener 1883 127.0.0.1
allow_anonymous true
persistence false
user root
pid_file $MQTT_PID
log_dest file $TARGET/mosquitto.log
CONF
    mosquitto -d -c "$MQTT_CONF" 2>>"$TARGET/mosquitto.log"
    for _ in $(seq 1 50); do
        port_open 1883 && return
        sleep 0.1
    done
    echo "stubs/start.sh: mosquitto did not start (see $TARGET/mosquitto.log)" >&2
}

start() {
    mkdir -p "$TARGET"
    start_mqtt
    if server_answers; then
        echo "stubs/start.sh: stand-in server already running"
        return
    fi
    build
    make_stores
    # STANDIN_VERSIONS=current,promo,warning,force: the server announces these versions on every answer.
    nohup java -Dstandin.keystore="$KEYSTORE" -Dstandin.keystorePassword="$STOREPASS" \
        ${STANDIN_VERSIONS:+-Dstandin.versions="$STANDIN_VERSIONS"} \
        -jar "$JAR" >>"$LOG" 2>&1 </dev/null &
    echo $! > "$PIDFILE"
    for _ in $(seq 1 100); do
        if server_answers; then
            echo "stubs/start.sh: stand-in server running (pid $(cat "$PIDFILE"), log $LOG)"
            return
        fi
        if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
            break
        fi
        sleep 0.2
    done
    echo "stubs/start.sh: the stand-in server did not start; see $LOG" >&2
    tail -20 "$LOG" >&2 || true
    exit 1
}

case "${1:-start}" in
    start) start ;;
    stop) stop ;;
    restart) stop; sleep 0.5; start ;;
    *) echo "usage: $0 [start|stop|restart]" >&2; exit 2 ;;
esac
