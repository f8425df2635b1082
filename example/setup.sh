#!/usr/bin/env bash
# Creates the example database "epic" from the stand-in schema, seeds organization 42 and queues
# one upload built from a folder:
#   example/setup.sh example/file     FILE upload: the folder's DS_*.csv and manifest.xml, zipped
#   example/setup.sh example/export   EXPORT upload: the folder's *.jsonl lines
# The upload is gzipped and encrypted like the client does, and lies with the folder's *.ktr
# transforms in <SAN_LOCATION>/42/ (SAN_LOCATION is target/example-san). Needs PostgreSQL on
# localhost:5432 with the role epic (password epic, CREATEDB), openssl and zip.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
upload=$(cd "$1" && pwd)
export PGHOST=localhost PGUSER=epic PGPASSWORD=epic
org=42
san="$root/target/example-san"
cipher="$root/stubs/com/mitebex/foundation/security/UniversalTripleDES.java"
key=$(sed -n 's/.*KEY_HEX = "\([0-9A-Fa-f]*\)".*/\1/p' "$cipher")
iv=$(sed -n 's/.*IV_HEX = "\([0-9A-Fa-f]*\)".*/\1/p' "$cipher")

dropdb --if-exists epic
createdb epic
psql -q -v ON_ERROR_STOP=1 -d epic -f "$root/stubs/schema-postgresql.sql"
psql -q -v ON_ERROR_STOP=1 -d epic -v san="$san" -f "$root/example/seed.sql"

rm -rf "${san:?}/$org"
mkdir -p "$san/$org"
cd "$upload"
type=FILE
ls ./*.jsonl >/dev/null 2>&1 && type=EXPORT
if [ $type = EXPORT ]; then
	cat ./*.jsonl | gzip
else
	zip -q -X - $(ls | grep -iE '\.csv$|^manifest\.xml$') | gzip
fi | openssl enc -des-ede3-cbc -K "$key" -iv "$iv" -out "$san/$org/upload.bin"
cp ./*.ktr "$san/$org/" 2>/dev/null || true

psql -q -v ON_ERROR_STOP=1 -d epic -v type="$type" <<'SQL'
INSERT INTO epic_uploads (org_id, status, synchronizer_name, time_zone, file_name, data_type)
VALUES (42, 'FILE_UPLOADED', 'example-' || lower(:'type'), 'UTC', 'upload.bin', :'type');
SQL
echo "Queued a $type upload for organization $org in $san/$org"
