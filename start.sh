#!/usr/bin/env bash
# Builds the gateway and starts it in its own working folder (./run by default):
# the management/licence server stand-in first, then Apache Felix with the host bundles, the
# library bundles and the provisioning bundle, whose ManagementAgent installs and starts the rest.
#   bash start.sh [--no-build] [working folder]
set -euo pipefail
ROOT="$(cd "$(dirname "$0")" && pwd)"
BUILD=1
if [ "${1:-}" = "--no-build" ]; then BUILD=0; shift; fi
WORK="$(mkdir -p "${1:-$ROOT/run}" && cd "${1:-$ROOT/run}" && pwd)"
HTTP_PORT="${HTTP_PORT:-8080}"
STANDIN_PORT="${STANDIN_PORT:-8090}"

[ "$BUILD" = 1 ] && (cd "$ROOT" && mvn -q -B install -DskipTests)

HOST="$ROOT/launcher/target/host"
jar_of() { ls "$ROOT/$1"/target/*-1.0.0.jar 2>/dev/null | head -1 || true; }

# The project's bundles in the order the code needs: database, cm, the rest, xion last.
BUNDLES=()
add() { local j; j="$(jar_of "$2")"; [ -n "$j" ] && BUNDLES+=("$1=$j") || true; }
add 2 database
add 3 cm
for p in utils html scheduler licensing bradelor comm event x10; do add 4 "$p"; done
add 5 xion

# Library bundles and stand-ins that Felix starts itself, with the host bundles.
LIBS=""
for s in stubs/webmacro stubs/suntimes stubs/javax-comm stubs/x10; do
  j="$(jar_of "$s")"; [ -n "$j" ] && LIBS="$LIBS file:$j"
done

mkdir -p "$WORK/.bradelor" "$WORK/skins" "$WORK/sounds" "$WORK/.temp" "$WORK/conf"
cp -r "$ROOT/skins/." "$WORK/skins/" 2>/dev/null || true
cat > "$WORK/.bradelor/provision.properties" <<PROPS
provisioning.host.url=http://127.0.0.1:$STANDIN_PORT
provisioning.mgt.agent=/managementinfo
provisioning.spid=BradeLor
provisioning.agent.config=be0dbe0dbe0dbe0dbe0dbe0dbe0dbe0d
provisioning.name=BradeLor
provisioning.version=1.0.0
provisioning.truststore.name=clienttrust
provisioning.truststore.password=changeit
PROPS
cat > "$WORK/conf/config.properties" <<CONF
org.osgi.framework.storage=$WORK/felix-cache
org.osgi.framework.storage.clean=onFirstInit
org.osgi.framework.startlevel.beginning=1
felix.auto.deploy.action=
felix.startlevel.bundle=4
org.osgi.service.http.port=$HTTP_PORT
felix.auto.start.1=file:$HOST/org.osgi.compendium.jar file:$HOST/org.apache.felix.log.jar \
 file:$HOST/commons-logging.jar file:$HOST/org.apache.felix.http.jetty.jar $LIBS \
 file:$(jar_of provisioning)
CONF

java -jar "$ROOT/stubs/server/target/server-stand-in-1.0.0.jar" "$STANDIN_PORT" "${BUNDLES[@]}" &
STANDIN=$!
FELIX=""
trap 'kill $STANDIN $FELIX 2>/dev/null || true' EXIT INT TERM
sleep 1
echo "Gateway: http://127.0.0.1:$HTTP_PORT/  (working folder $WORK)"
cd "$WORK"
CP="$HOST/org.apache.felix.main.jar"
SOUND="$(jar_of stubs/sound)"; [ -n "$SOUND" ] && CP="$CP:$SOUND"
java -Dfelix.config.properties="file:$WORK/conf/config.properties" -cp "$CP" org.apache.felix.main.Main &
FELIX=$!
wait $FELIX
