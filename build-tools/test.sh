#!/bin/sh
# Builds the app and runs its tests on a clean checkout, installing Debian's aapt and
# android-framework-res first when they are missing.
set -e
cd "$(dirname "$0")/.."
./build-tools/install.sh
exec mvn -B test "$@"
