#!/bin/sh
# Starts the app as a user would: installs what the build needs when it is missing (build-tools/install.sh),
# builds quietly, then the phone stand-in
# (stubs/host/java/com/calvotro/marshmello/songs/stubs/Phone.java) starts a launcher activity under
# Robolectric, with the song server stand-in on port 8765, and performs the steps given.
# Usage: build-tools/start.sh [activity] [--shot file.png] [steps...]   (README.md, "Start the app")
set -e
cd "$(dirname "$0")/.."
./build-tools/install.sh
mvn -B -q test-compile
# A second command: -DexcludeTypes would also keep the pom's copy-aars executions from copying the AARs.
mvn -B -q dependency:build-classpath -DexcludeTypes=aar -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  com.calvotro.marshmello.songs.stubs.Phone "$@"
