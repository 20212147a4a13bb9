#!/usr/bin/env bash
# Stops the prosody that prosody/start.sh started.
pkill -f "prosody -F --config prosody/prosody.cfg.lua" || true
