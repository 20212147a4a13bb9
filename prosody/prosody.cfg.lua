-- Prosody for the messaging jobs and their tests: loopback only, no TLS, plain auth.
-- Paths are relative to the working directory (the project root).
interfaces = { "127.0.0.1" }
c2s_ports = { 5298 }
http_ports = {}
https_ports = {}
data_path = "target/prosody-data"
pidfile = "prosody.pid" -- relative to data_path
log = { info = "target/prosody-data/prosody.log" }
proxy65_ports = { 5299 }
run_as_root = true
daemonize = false
admins = {}
certificates = "../target/prosody-data"
modules_enabled = { "roster", "saslauth", "disco", "ping", "presence", "message", "iq", "mam" }
modules_disabled = { "s2s", "s2s_auth_certs", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
archive_expires_after = "never"

VirtualHost "localhost"

Component "conference.localhost" "muc"
    modules_enabled = { "muc_mam" }
    muc_room_default_public_jids = true

Component "proxy.localhost" "proxy65"
    proxy65_address = "127.0.0.1"
