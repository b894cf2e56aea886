#!/bin/bash
# Starts the Prosody stand-in for the Facebook and Google chat services when it is not running,
# with its accounts (the plug-in's external accounts and a friend on each service) and the
# accounts' rosters, where each friend has a nickname. Runtime folder: ${PROSODY_DIR:-/tmp/prosody-gm}.
set -e
cd "$(dirname "$0")"
DIR="${PROSODY_DIR:-/tmp/prosody-gm}"
if ! command -v prosody >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq prosody
fi
if [ -f "$DIR/prosody.pid" ] && kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null; then
	exit 0
fi
rm -rf "$DIR/data"
mkdir -p "$DIR"
sed "s|@DIR@|$DIR|g" prosody.cfg.lua > "$DIR/prosody.cfg.lua"
# account <host> <user> <password> [<friend> <nickname>]
account() {
	local host=${1//./%2e}
	mkdir -p "$DIR/data/$host/accounts" "$DIR/data/$host/roster"
	printf 'return { ["password"] = "%s"; };\n' "$3" > "$DIR/data/$host/accounts/$2.dat"
	if [ -n "$4" ]; then
		printf 'return { [false] = { ["version"] = 1; }; ["%s@%s"] = { ["subscription"] = "both"; ["groups"] = {}; ["name"] = "%s"; }; };\n' \
			"$4" "$1" "$5" > "$DIR/data/$host/roster/$2.dat"
		printf 'return { [false] = { ["version"] = 1; }; ["%s@%s"] = { ["subscription"] = "both"; ["groups"] = {}; }; };\n' \
			"$2" "$1" > "$DIR/data/$host/roster/$4.dat"
	fi
}
account chat.facebook.com empresa clave amigo "Amigo Uno"
account chat.facebook.com amigo amigo
account gmail.com negocio clave amiga "Amiga Dos"
account gmail.com amiga amiga
prosody --config "$DIR/prosody.cfg.lua" >/dev/null 2>&1 &
for i in $(seq 30); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.5; done
