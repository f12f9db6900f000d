#!/usr/bin/env bash
# Developer check: compiles main, stubs and tests and prints the compiler's errors, optionally only
# those mentioning $1. Needs scripts/prepare-android.sh once (done on first use).
cd "$(dirname "$0")/.."
log=$(mktemp)
bash scripts/slot.sh -q test-compile >"$log" 2>&1
status=$?
grep -E '^\[ERROR\] /|^e: ' "$log" | sed "s#^\[ERROR\] $PWD/##" | grep -E "${1:-.}" | sort -u
[ $status -eq 0 ] && echo "BUILD OK" || { echo "BUILD FAILED ($(grep -cE '^\[ERROR\] /' "$log") errors in all)"; grep -E '^\[ERROR\]' "$log" | grep -v '^\[ERROR\] /' | head -5; }
rm -f "$log"
