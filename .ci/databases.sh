# Installs (Debian packages) and starts MariaDB, PostgreSQL and Firebird on loopback, creates the
# database `foxgate` and the user `foxgate` (password `foxgate`) on each, and exports the settings the
# database tests read. Source it: `. .ci/databases.sh`.
pkgs=()
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || pkgs+=(mariadb-server)
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || pkgs+=(postgresql) # the client alone has that folder too
[ -x /usr/sbin/fbguard ] || pkgs+=(firebird3.0-server)
if [ ${#pkgs[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${pkgs[@]}"
fi
service mariadb start
service postgresql start
service firebird3.0 start
sleep 2

mysql -uroot -e "CREATE DATABASE IF NOT EXISTS foxgate;
  CREATE USER IF NOT EXISTS 'foxgate'@'localhost' IDENTIFIED BY 'foxgate';
  CREATE USER IF NOT EXISTS 'foxgate'@'127.0.0.1' IDENTIFIED BY 'foxgate';
  GRANT ALL ON foxgate.* TO 'foxgate'@'localhost'; GRANT ALL ON foxgate.* TO 'foxgate'@'127.0.0.1';"
su postgres -c "psql -q -c \"DO \\\$\\\$BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'foxgate')
  THEN CREATE ROLE foxgate LOGIN PASSWORD 'foxgate'; END IF; END\\\$\\\$;\""
su postgres -c "psql -tc \"SELECT 1 FROM pg_database WHERE datname = 'foxgate'\"" | grep -q 1 \
  || su postgres -c "createdb -O foxgate foxgate"
# Firebird: the user may create the database, which it then owns.
fbfile=/var/lib/firebird/3.0/data/foxgate.fdb
if [ ! -f "$fbfile" ]; then
  . /etc/firebird/3.0/SYSDBA.password
  echo "CREATE DATABASE '127.0.0.1:$fbfile' USER 'SYSDBA' PASSWORD '$ISC_PASSWORD';" | isql-fb -q
  printf "CREATE OR ALTER USER foxgate PASSWORD 'foxgate';\nGRANT CREATE DATABASE TO USER foxgate;\nCOMMIT;\n" \
    | isql-fb -q -user SYSDBA -password "$ISC_PASSWORD" "127.0.0.1:$fbfile"
  echo "DROP DATABASE;" | isql-fb -q -user SYSDBA -password "$ISC_PASSWORD" "127.0.0.1:$fbfile"
  echo "CREATE DATABASE '127.0.0.1:$fbfile' USER 'foxgate' PASSWORD 'foxgate';" | isql-fb -q
fi

export FG_DB_HOST=127.0.0.1 FG_DB_USER=foxgate FG_DB_PASSWORD=foxgate FG_DB_NAME=foxgate
export FG_MARIADB_PORT=3306 FG_POSTGRES_PORT=5432 FG_FIREBIRD_PORT=3050 FG_FIREBIRD_FILE=$fbfile
