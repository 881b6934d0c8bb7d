#!/bin/bash
# Puts the stand-in of the app's outside servers (StandIn.java) on a test host: network namespace zstandin, 198.18.0.2 (this side
# 198.18.0.1), https on 443 for the code's host names. Usage: netns.sh up [MODE] | down | mode MODE | flags
# (MODE: the update manifest served, soft|prompt|force|bad-sha256|none; up starts with soft). Prints the JVM flags to use.
set -euo pipefail
S=$(cd "$(dirname "$0")" && pwd)
D=${STANDIN_DIR:-/tmp/zalveria-standin}
NS=zstandin
NAMES="dl.rules-host.example pool-mirror.example rules-host.example dl.updates.example updates.example
 bucket-0000000000.cos.ap-guangzhou.myqcloud.com api.music-standin.example"
NAMES=$(echo $NAMES)

flags() { echo "-Dstandin.dir=$D -Djdk.net.hosts.file=$D/hosts -Djavax.net.ssl.trustStore=$D/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin"; }

down() {
  if [ -f "$D/server.pid" ]; then
    P=$(cat "$D/server.pid")
    kill "$P" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$P" 2>/dev/null || break; sleep 0.1; done
    rm -f "$D/server.pid"
  fi
  ip netns del $NS 2>/dev/null || true
  ip link del zsi0 2>/dev/null || true
}

up() {
  down
  mkdir -p "$D"
  if [ "$(cat "$D/names" 2>/dev/null)" != "$NAMES" ]; then
    rm -f "$D"/*.p12 "$D/standin.pem"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Zalveria stand-in" \
      -ext "SAN=$(echo "dns:$NAMES" | sed 's/ /,dns:/g')" -keystore "$D/standin.p12" -storetype PKCS12 -storepass standin
    keytool -exportcert -rfc -alias standin -keystore "$D/standin.p12" -storepass standin -file "$D/standin.pem"
    keytool -importcert -noprompt -alias standin -file "$D/standin.pem" -keystore "$D/truststore.p12" -storetype PKCS12 \
      -storepass standin
    echo "$NAMES" > "$D/names"
  fi
  printf '127.0.0.1 localhost %s\n198.18.0.2 %s\n' "$(hostname)" "$NAMES" > "$D/hosts"
  rm -rf "$D/classes" "$D/update-mode"
  javac -d "$D/classes" "$S/StandIn.java"
  ip netns add $NS
  ip link add zsi0 type veth peer name zsi1
  ip link set zsi1 netns $NS
  ip addr add 198.18.0.1/24 dev zsi0
  ip link set zsi0 up
  ip netns exec $NS ip addr add 198.18.0.2/24 dev zsi1
  ip netns exec $NS ip link set zsi1 up
  ip netns exec $NS ip link set lo up
  ip netns exec $NS java -Djava.awt.headless=true -cp "$D/classes" StandIn "$S" "$D" "${1:-soft}" \
    < /dev/null > "$D/server.log" 2>&1 &
  echo $! > "$D/server.pid"
  for _ in $(seq 100); do grep -q '^ready' "$D/server.log" && break; sleep 0.2; done
  grep '^ready' "$D/server.log" >&2 || { cat "$D/server.log" >&2; exit 1; }
  flags
}

case "${1:-}" in
  up) up "${2:-soft}" ;;
  down) down ;;
  mode) echo "${2:?mode}" > "$D/update-mode" ;;
  flags) flags ;;
  *) echo "usage: $0 up [MODE] | down | mode MODE | flags" >&2; exit 2 ;;
esac
