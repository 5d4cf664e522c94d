#!/usr/bin/env bash
# Starts the stand-in for the translator service (TranslatorStandIn.java) on loopback ports 80
# and 443 unless it already answers, making its self-signed keystore first if it is missing.
set -euo pipefail
cd "$(dirname "$0")"
[ -f keystore.p12 ] || keytool -genkeypair -alias standin -keyalg RSA -validity 3650 -storetype PKCS12 \
    -keystore keystore.p12 -storepass changeit -dname CN=datamarket.accesscontrol.windows.net \
    -ext SAN=dns:datamarket.accesscontrol.windows.net >/dev/null
answers() {
    { exec 3<>/dev/tcp/127.0.0.1/80 && printf 'GET /V2/Ajax.svc/Detect HTTP/1.0\r\n\r\n' >&3 \
        && head -c 12 <&3 | grep -q 401; } 2>/dev/null
}
if ! answers; then
    setsid nohup java TranslatorStandIn.java . >standin.log 2>&1 &
fi
for _ in $(seq 60); do
    answers && exit 0
    sleep 0.5
done
echo "the translator stand-in did not start; see stubs/translator/standin.log" >&2
exit 1
