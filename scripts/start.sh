#!/usr/bin/env bash
# Starts the program under Robolectric as the phone would (see src/test/java/.../AppStart.kt) and
# saves screenshots under target/start/. Optional arguments: texts to tap in turn, e.g.
#   bash scripts/start.sh "Thư viện" "Cài đặt"
cd "$(dirname "$0")/.."

# Joined with the unit separator, so that a text may hold commas.
steps=$(IFS=$'\x1f'; echo "$*")
bash scripts/slot.sh -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.steps="$steps" -DtrimStackTrace=false 2>&1 | grep -vE '^\[(INFO|WARNING)\]|^WARNING:' 
