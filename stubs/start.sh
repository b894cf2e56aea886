#!/bin/bash
# Starts the whole program: MariaDB, the Prosody stand-in for the external chat services, the
# jastserv stand-in and the stand-in host with the plug-in.
# Type XML stanzas, one a line; the stanzas routed to users come out one a line. Logs go to
# $GM_HOME/host.log and $GM_HOME/jastserv.log; jastserv takes commands through $GM_HOME/jastserv.in.
set -e
cd "$(dirname "$0")/.."
bash stubs/db.sh >/dev/null
bash stubs/prosody/start.sh
if [ ! -f groupmanager/target/plugins/groupmanager/lib/groupmanager.jar ] || [ ! -f stubs/target/classpath.txt ]; then
	mvn -q -B install -DskipTests >&2
fi
GM_HOME=${GM_HOME:-$PWD/home}
mkdir -p "$GM_HOME/plugins"
rm -rf "$GM_HOME/plugins/groupmanager"
cp -r groupmanager/target/plugins/groupmanager "$GM_HOME/plugins/"
CP=$PWD/stubs/target/classes:$(cat stubs/target/classpath.txt)
# USE_SSL=true takes the plug-in's TLS branch to jastserv (its ssl_port), with the suites allowed.
SSL=false; TLS=""
if [ "$USE_SSL" = true ]; then SSL=true; TLS="-Djava.security.properties=$PWD/stubs/tls.security"; fi
mysql -uroot jalriria -e "UPDATE configuration SET value = '$SSL' WHERE module = 'jalriria_connection' AND setting = 'use_ssl'"
[ -p "$GM_HOME/jastserv.in" ] || mkfifo "$GM_HOME/jastserv.in"
java $TLS -cp "$CP" jastserv.Jastserv "${JASTSERV_CONFIG:-stubs/jastserv.xml}" "$GM_HOME/jastserv.in" >>"$GM_HOME/jastserv.log" 2>&1 &
JASTSERV=$!
trap 'kill $JASTSERV 2>/dev/null' EXIT
sleep 1
java $TLS -Djdk.net.hosts.file="$PWD/stubs/prosody/hosts" -Dxmpp.domain="${XMPP_DOMAIN:-localhost}" -Dhome="$GM_HOME" -Dorg.slf4j.simpleLogger.defaultLogLevel="${LOG_LEVEL:-info}" \
	-cp "$CP" org.jivesoftware.openfire.XMPPServer "$@" 2>>"$GM_HOME/host.log"
