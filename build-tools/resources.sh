#!/bin/sh
# Unpacks the support library AARs (their classes.jar onto the class path) and runs Debian's aapt,
# which makes R for the app and the support packages and packs resources and assets for Robolectric.
set -e
cd "$(dirname "$0")/.."
T=target
res_args=""
packages=""
for kind in aar aar-test; do
  [ "$kind" = aar ] && classes=$T/classes || classes=$T/test-classes
  mkdir -p "$classes"
  for a in "$T/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d="${a%.aar}"
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes"
    if [ "$kind" = aar ]; then
      [ -d "$d/res" ] && res_args="$res_args -S $d/res"
      if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        packages="${packages:+$packages:}$p"
      fi
    fi
  done
done
mkdir -p $T/generated-sources/r
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $res_args $assets \
  --extra-packages "$packages" \
  -J $T/generated-sources/r -F $T/resources.ap_
