#!/usr/bin/env bash
# The start command: builds, starts the XMPP server (prosody) and runs the app in Robolectric with the
# stand-ins from stubs/, reading input lines on standard input (see README). Stops prosody at the end.
set -euo pipefail
cd "$(dirname "$0")"
bash prosody/start.sh
trap 'bash prosody/stop.sh' EXIT
mvn -q -B test-compile exec:exec
