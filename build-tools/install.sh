#!/bin/sh
# Installs what the build needs when it is missing: Debian's aapt and android-framework-res, and unzip.
# Run by build-tools/test.sh and build-tools/start.sh.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v unzip >/dev/null; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq aapt android-framework-res unzip
fi
