#!/bin/bash
# Starts MariaDB (the real server, Debian package mariadb-server) when it is not running, and creates
# the stand-in host's databases (openfire, jalriria, and openfire_test for the tests), its user openfire/openfire and its tables.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
if ! mysqladmin ping --silent 2>/dev/null; then
	service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 60); do mysqladmin ping --silent 2>/dev/null && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS openfire;
CREATE DATABASE IF NOT EXISTS jalriria;
CREATE DATABASE IF NOT EXISTS openfire_test;
CREATE USER IF NOT EXISTS 'openfire'@'localhost' IDENTIFIED BY 'openfire';
CREATE USER IF NOT EXISTS 'openfire'@'127.0.0.1' IDENTIFIED BY 'openfire';
GRANT ALL ON openfire.* TO 'openfire'@'localhost';
GRANT ALL ON openfire.* TO 'openfire'@'127.0.0.1';
GRANT ALL ON jalriria.* TO 'openfire'@'localhost';
GRANT ALL ON openfire_test.* TO 'openfire'@'localhost';
GRANT ALL ON openfire_test.* TO 'openfire'@'127.0.0.1';
GRANT ALL ON jalriria.* TO 'openfire'@'127.0.0.1';
SQL
mysql -uroot openfire < schema.sql
mysql -uroot openfire_test < schema.sql
