#!/usr/bin/env bash
# Stand-in for the update server (see README): makes, once, a self-signed certificate for
# photo-updates.example, a trust store holding it, and a hosts file naming 127.0.0.1 for it, all in
# target/update-server. The app's JVM uses them through -Djdk.net.hosts.file and
# -Djavax.net.ssl.trustStore; nothing on the machine is changed.
set -euo pipefail
dir="${1:-target/update-server}"
mkdir -p "$dir"
if [ ! -f "$dir/server.p12" ]; then
  keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=photo-updates.example -ext SAN=dns:photo-updates.example \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -noprompt >/dev/null 2>&1
  keytool -exportcert -alias update -keystore "$dir/server.p12" -storepass changeit \
    -file "$dir/server.cer" >/dev/null 2>&1
  rm -f "$dir/truststore.p12"
  keytool -importcert -noprompt -alias update -file "$dir/server.cer" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 photo-updates.example\n127.0.0.1 localhost\n127.0.0.1 %s\n' "$(hostname)" > "$dir/hosts"
