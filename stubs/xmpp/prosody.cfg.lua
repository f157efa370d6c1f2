-- Stands in for the cloud's XMPP server, the live channel between the app (XmppManager) and the
-- appliances: Debian's prosody on loopback. stubs/start.sh copies this file to the run directory,
-- filling in @RUN@ (run directory: pid, log, data, certificate) and @PORT@ (client port), registers
-- the accounts of stubs/cloud/seed.json with prosodyctl and runs prosody in the foreground.
-- TLS is required; the certificate is stubs/cloud/tls/server.p12 (localhost and 127.0.0.1, signed
-- by the stand-in CA whose pin the app holds). No offline storage: a message to an appliance that
-- is offline bounces with an error, which the app reports as "no cache".

run_as_root = true -- CI runs as root; this is a throwaway server on loopback
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
log = { info = "@RUN@/prosody.log" }
certificates = "@RUN@/certs"

interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
c2s_require_encryption = true

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping" }
modules_disabled = { "s2s"; "offline" }
allow_registration = false
authentication = "internal_hashed"
storage = "internal"

VirtualHost "localhost"
    ssl = {
        certificate = "@RUN@/certs/localhost.crt";
        key = "@RUN@/certs/localhost.key";
    }
