#!/usr/bin/env bash
# Developer check: runs the named test classes (e.g. LibraryScanTest,PlayerAppTest).
cd "$(dirname "$0")/.."
bash scripts/slot.sh test -Dtest.timeout=480 -Dtest="$1" -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
  | grep -vE '^\[INFO\] (Download|---|Building|$)' | tail -${LINES_SHOWN:-80}
