#!/usr/bin/env bash
# Builds the app from a clean checkout and runs all its tests under Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/prepare-android.sh
mvn -B test "$@"
