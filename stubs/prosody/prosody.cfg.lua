-- Stand-in for the Facebook and Google chat services (see README): a real Prosody server (Debian
-- package prosody) on 127.0.0.1:5222 serving both domains, plain text with PLAIN login, as
-- FBConnection and GTConnection reach them through the hosts file stubs/prosody/hosts.
-- stubs/prosody/start.sh fills in @DIR@ (its runtime folder) and starts it.
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s", "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "chat.facebook.com"
VirtualHost "gmail.com"
