#!/usr/bin/env bash
# Starts the messaging jobs' XMPP server (Debian's prosody) on 127.0.0.1:5298 unless it runs,
# with the users alice, bob and carol. Run from anywhere; data goes to target/prosody-data.
set -eu
cd "$(dirname "$0")/.."
CFG=prosody/prosody.cfg.lua
mkdir -p target/prosody-data
up() { (exec 3<>/dev/tcp/127.0.0.1/5298) 2>/dev/null; }
for u in alice bob carol; do
  [ -d "target/prosody-data/localhost/accounts" ] && [ -f "target/prosody-data/localhost/accounts/$u.dat" ] ||
    prosodyctl --config "$CFG" register "$u" localhost "${u}pw" >/dev/null
done
if ! up; then
  nohup prosody -F --config "$CFG" >target/prosody-data/stdout.log 2>&1 &
  for _ in $(seq 100); do up && break; sleep 0.1; done
fi
up || { echo "prosody did not start" >&2; exit 1; }
