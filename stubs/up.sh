#!/usr/bin/env bash
# Installs what the build needs, then (re)starts the push API stub (PushApiStub.java) on 127.0.0.1:443
# with a self-made certificate for the hosts in stub.properties. Writes stubs/run/: the key, the trust
# store and the hosts file that the test JVM is given (see pom.xml), and the stub's log; the stub's
# process id goes to $TMPDIR (or /tmp)/zendeza-push-api-stub.pid.
set -euo pipefail
cd "$(dirname "$0")"
missing=()
for package in aapt android-framework-res unzip; do dpkg -s "$package" >/dev/null 2>&1 || missing+=("$package"); done
if [ ${#missing[@]} -gt 0 ]; then apt-get update -qq && apt-get install -y -qq "${missing[@]}"; fi
hosts=$(sed -n 's/^hosts=//p' stub.properties)
rm -rf run && mkdir run
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=push-api-stub -ext "SAN=${san%,}" \
  -keystore run/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit 2>/dev/null
keytool -exportcert -alias stub -keystore run/stub.p12 -storepass changeit -file run/stub.cer 2>/dev/null
keytool -importcert -noprompt -alias stub -file run/stub.cer -keystore run/truststore.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
printf '127.0.0.1 %s\n' $hosts > run/hosts
# The stub's process id is kept outside the checkout, so that a run from another clone finds the stub
# that still holds port 443; only that process is ended.
pidfile="${TMPDIR:-/tmp}/zendeza-push-api-stub.pid"
if [ -f "$pidfile" ]; then
  pid=$(cat "$pidfile")
  if [ -n "$pid" ] && ps -p "$pid" -o args= 2>/dev/null | grep -q 'PushApiStub.java'; then
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -f "$pidfile"
fi
nohup java PushApiStub.java run/stub.p12 stub.properties > run/stub.log 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 1 60); do grep -q '^up$' run/stub.log && exit 0; sleep 0.5; done
cat run/stub.log; exit 1
