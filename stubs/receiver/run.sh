#!/usr/bin/env bash
# Stand-in for the receiving computer (see README): bash stubs/receiver/run.sh CODE FOLDER [--bind ADDRESS]
set -euo pipefail
cd "$(dirname "$0")/../.."
source stubs/classpath.sh
exec java -cp "$CLASSPATH" com.prilenix.stubs.receiver.ReceiverStandIn "$@"
