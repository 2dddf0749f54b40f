#!/bin/bash
# MariaDB for the cloud server: installs mariadb-server when missing, starts it when it is not
# running, creates database iotcloud and its account iotcloud/iotcloud (as res/cloud.properties
# says) and loads the schema. Runs as root; running it again changes nothing.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
	for i in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS iotcloud CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'iotcloud'@'127.0.0.1' IDENTIFIED BY 'iotcloud';
CREATE USER IF NOT EXISTS 'iotcloud'@'localhost' IDENTIFIED BY 'iotcloud';
GRANT ALL ON iotcloud.* TO 'iotcloud'@'127.0.0.1';
GRANT ALL ON iotcloud.* TO 'iotcloud'@'localhost';
SQL
mariadb iotcloud < src/main/resources/iotcloud.sql
