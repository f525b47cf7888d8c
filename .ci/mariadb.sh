#!/usr/bin/env bash
# Stand-in for HiveServer2: MariaDB on 127.0.0.1:3306 holding the database `default`, with a login
# without password for any user name (the code connects as the request's userName with "").
# ANSI_QUOTES: Spark 1.6 has no dialect for jdbc:mariadb URLs and quotes column names with "".
set -euo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
MODE="STRICT_TRANS_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION,ANSI_QUOTES"
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mkdir -p /etc/mysql/mariadb.conf.d
printf '[mysqld]\nsql_mode=%s\n' "$MODE" > /etc/mysql/mariadb.conf.d/90-fire.cnf
if ! mariadb-admin ping >/dev/null 2>&1; then
  service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
fi
for i in $(seq 60); do
  mariadb-admin ping >/dev/null 2>&1 && break
  sleep 1
done
mariadb <<SQL
SET GLOBAL sql_mode = '$MODE';
CREATE DATABASE IF NOT EXISTS \`default\`;
CREATE USER IF NOT EXISTS ''@'localhost';
CREATE USER IF NOT EXISTS ''@'127.0.0.1';
GRANT ALL ON \`default\`.* TO ''@'localhost';
GRANT ALL ON \`default\`.* TO ''@'127.0.0.1';
SQL
echo "MariaDB ready on 127.0.0.1:3306"
