#!/usr/bin/env bash
# Stops the prosody that prosody/start.sh started.
cd "$(dirname "$0")/.."
pid=target/prosody-data/prosody.pid
if [ -f "$pid" ]; then kill "$(cat "$pid")" 2>/dev/null || true; fi
