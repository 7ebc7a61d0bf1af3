#!/usr/bin/env bash
# Stand-in for the update server (see README): bash stubs/update-server/start.sh FOLDER
# Serves FOLDER/latest.json and FOLDER/<file>.apk as https://photo-updates.example on 127.0.0.1:443.
set -euo pipefail
cd "$(dirname "$0")/../.."
source stubs/classpath.sh
bash stubs/update-server/keys.sh target/update-server
exec java -cp "$CLASSPATH" com.prilenix.stubs.updateserver.UpdateServerStandIn "$1" target/update-server/server.p12
