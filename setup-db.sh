#!/usr/bin/env bash
# Brings up MariaDB with the qr_app database that BaseDatos connects to. Safe to run again.
set -eu
cd "$(dirname "$0")"
command -v mariadbd >/dev/null || { apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server; }
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  mariadbd --user=mysql >/tmp/mariadbd.log 2>&1 &
  for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
# The password is BaseDatos.clave; a real deployment sets its own in both places.
mariadb -e "CREATE DATABASE IF NOT EXISTS qr_app;
ALTER USER 'root'@'localhost' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('CHANGE_ME');"
mariadb qr_app < src/main/resources/qr_app.sql
