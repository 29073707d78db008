#!/bin/sh
# Starts the game in MicroEmulator's window, on a plain 128x128 screen.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -DincludeScope=runtime
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --logCallLocation false \
  --resizableDevice 128 128 GameMIDlet
