#!/usr/bin/env bash
# The start command: builds, starts the XMPP server (prosody) and runs the app in Robolectric with the
# stand-ins from stubs/, reading input lines on standard input (see README). Stops prosody at the end.
# Java runs here, not under Maven's exec, which never closes the input it pumps into the app.
set -euo pipefail
cd "$(dirname "$0")"
bash prosody/start.sh
trap 'bash prosody/stop.sh' EXIT
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath
java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.cysadex.start.Start
