#!/usr/bin/env bash
# Starts a throwaway MariaDB on 127.0.0.1:3306 with the database and user that the tests and the example use.
# Stop it with: kill "$(cat /tmp/backend-mariadb/mariadbd.pid)"
set -euo pipefail
dir=/tmp/backend-mariadb
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
rm -rf "$dir" && mkdir -p "$dir"
mariadb-install-db --no-defaults --user=root --datadir="$dir/data" >"$dir/install.log"
mariadbd --no-defaults --user=root --datadir="$dir/data" --bind-address=127.0.0.1 --port=3306 \
  --socket="$dir/mariadbd.sock" --pid-file="$dir/mariadbd.pid" >"$dir/mariadbd.log" 2>&1 &
for _ in $(seq 60); do
  mariadb-admin --socket="$dir/mariadbd.sock" ping >/dev/null 2>&1 && break
  sleep 1
done
mariadb --socket="$dir/mariadbd.sock" -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS backend;
CREATE USER IF NOT EXISTS 'backend'@'localhost' IDENTIFIED BY 'backend';
GRANT ALL ON backend.* TO 'backend'@'localhost';
SQL
echo "MariaDB is up on 127.0.0.1:3306 (database, user and password: backend)"
