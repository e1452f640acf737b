#!/usr/bin/env bash
# ACME certificate authority for the certificate jobs: Debian's pebble on https://localhost:14000/dir.
# Makes its TLS key pair and a Java trust store (/tmp/velronia-pebble/trust.p12, password "changeit") for it,
# then starts pebble in the background. Challenges are taken as valid (PEBBLE_VA_ALWAYS_VALID), since no web
# site of the requested domain answers on this machine. Run from the project's root.
set -euo pipefail
dir=/tmp/velronia-pebble
mkdir -p $dir
if [ ! -f $dir/cert.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost -keyout $dir/key.pem -out $dir/cert.pem \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" 2>/dev/null
  rm -f $dir/trust.p12
  keytool -importcert -noprompt -alias pebble -file $dir/cert.pem -keystore $dir/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
fi
PEBBLE_VA_ALWAYS_VALID=1 PEBBLE_VA_NOSLEEP=1 nohup pebble -config hosts/acme/pebble-config.json > $dir/pebble.log 2>&1 &
echo $! > $dir/pebble.pid
for i in $(seq 1 20); do curl -sk https://localhost:14000/dir >/dev/null && exit 0; sleep 0.5; done
echo "pebble did not start; see $dir/pebble.log" >&2; exit 1
