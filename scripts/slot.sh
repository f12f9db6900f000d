#!/usr/bin/env bash
# Runs "mvn $@" in one of two build slots (own build directory and lock each), so that two developer
# checks can run side by side on a two-core machine; waits for a free slot.
cd "$(dirname "$0")/.."
[ -f target/android/androidx.jar ] || bash scripts/prepare-android.sh >/dev/null
while true; do
  for slot in 1 2; do
    exec 9>"/tmp/musicplayer-slot$slot.lock"
    if flock -n 9; then
      mvn -B -Dbuild.dir="$PWD/target/slot$slot" "$@"
      exit $?
    fi
  done
  sleep 3
done
