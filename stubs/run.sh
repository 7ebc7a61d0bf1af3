#!/usr/bin/env bash
# The start (see README): builds the app, starts the stand-ins asked for, then runs the app under
# Robolectric with the launcher of stubs/launcher and prints the main screen's texts.
#   --receiver CODE FOLDER   receiving computer (stubs/receiver): HTTP 18888 and FTP 2121 on 127.0.0.1
#   --update-server FOLDER   update server (stubs/update-server) for photo-updates.example on 127.0.0.1:443
#   --camera FOLDER [VID PID MANUFACTURER MODEL]   USB camera (stubs/camera); FOLDER is its card
#   --deny-usb               the user refuses the USB permission dialog
#   --steps "STEP; STEP"     what the user does (see stubs/launcher/.../AppLauncher.java)
# Other -Dname=value arguments go to the app's JVM, e.g. -Dcamera.mtpOpenFails=true.
set -euo pipefail
cd "$(dirname "$0")/.."
source stubs/classpath.sh

props=()
pids=()
trap 'for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done' EXIT
while [ $# -gt 0 ]; do
  case "$1" in
    --receiver)
      bash stubs/receiver/run.sh "$2" "$3" & pids+=($!)
      shift 3 ;;
    --update-server)
      bash stubs/update-server/keys.sh target/update-server
      bash stubs/update-server/start.sh "$2" & pids+=($!)
      props+=("-Djdk.net.hosts.file=$PWD/target/update-server/hosts"
              "-Djavax.net.ssl.trustStore=$PWD/target/update-server/truststore.p12"
              "-Djavax.net.ssl.trustStorePassword=changeit")
      shift 2 ;;
    --camera)
      props+=("-Dcamera.card=$(cd "$2" && pwd)")
      shift 2
      if [ $# -ge 4 ] && [[ "$1" != --* ]]; then
        props+=("-Dcamera.vid=$1" "-Dcamera.pid=$2" "-Dcamera.manufacturer=$3" "-Dcamera.model=$4")
        shift 4
      fi ;;
    --deny-usb) props+=("-Dcamera.permission=deny"); shift ;;
    --steps) props+=("-Dlauncher.steps=$2"); shift 2 ;;
    -D*) props+=("$1"); shift ;;
    *) echo "unknown option: $1" >&2; exit 2 ;;
  esac
done
sleep 2
# Robolectric reports every broadcast it delivers on stderr; those lines are left out.
java $ROBOLECTRIC_JVM_OPTIONS "${props[@]}" -cp "$CLASSPATH" org.junit.runner.JUnitCore \
  com.prilenix.stubs.launcher.AppLauncher 2> >(grep -v '^Intent = ' >&2)
