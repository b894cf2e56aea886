#!/bin/bash
# Stand-in for the WhatsApp handler program that WAConnection runs (see README): called with
# "username password", it answers "connected", then for each command on its input ("send <to> <text>",
# "exit") answers "[<id>] ok" and "[<id>] sent". The "network" is a folder on this machine,
# ${WHATSAPP_DIR:-/tmp/whatsapp}/<username>/: a contact writes "<from> <body>" lines to its file
# "inbox" (emptied when the handler starts), and each one comes out as "[<from>][x] <body>"; sent
# messages are appended to "outbox" as "<to> <text>".
DIR="${WHATSAPP_DIR:-/tmp/whatsapp}/$1"
mkdir -p "$DIR"
: > "$DIR/inbox"
touch "$DIR/outbox"
echo connected
tail -n +1 -F "$DIR/inbox" 2>/dev/null | while read -r from body; do
	echo "[$from][x] $body"
done &
INBOX=$!
n=0
while read -r command to text; do
	case "$command" in
	send)
		n=$((n + 1))
		echo "[$$-$n] ok"
		echo "$to $text" >> "$DIR/outbox"
		echo "[$$-$n] sent"
		;;
	exit)
		break
		;;
	esac
done
pkill -P $INBOX 2>/dev/null
kill $INBOX 2>/dev/null
