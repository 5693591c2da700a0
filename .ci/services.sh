# Installs (Debian packages) what the outside-service tests use: Debian's MaxMind DB writer, with which
# they write the ISP database, and dnsmasq, which they start themselves on 127.0.0.1:53 with the
# records of plugin/src/test/resources/services/dns-hosts (the web stand-in runs inside the tests).
# Source it: `. .ci/services.sh`.
if ! [ -x /usr/sbin/dnsmasq ] || ! perl -MMaxMind::DB::Writer::Tree -e 1 2>/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q dnsmasq libmaxmind-db-writer-perl
  # The package may start its own daemon on port 53, where the tests start theirs.
  service dnsmasq stop >/dev/null 2>&1 || true
fi
