#!/bin/sh
# Starts the app under Robolectric, as stubs/host/java/host/Launcher.java tells, and reads calls
# from standard input. Options for java may follow; theta.url, the camera's address, is the THETA
# stand-in's (host.ThetaCamera) unless one is given.
set -e
cd "$(dirname "$0")"
./build.sh -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -Dtheta.url=http://127.0.0.1:18080 "$@" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Launcher
