#!/usr/bin/env bash
# Build step (generate-test-resources): the key of the backend's replacement (stubs/backend) and a trust store
# that holds its certificate and the JDK's CAs, for the app's OkHttp client under Robolectric (Conscrypt reads
# -Djavax.net.ssl.trustStore). Skipped when both files exist.
set -euo pipefail
dir=$1/tls; mkdir -p "$dir"; pw=changeit
[ -f "$dir/backend.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
rm -f "$dir"/*
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$dir/backend.p12" -storepass $pw -keypass $pw
keytool -exportcert -rfc -alias localhost -keystore "$dir/backend.p12" -storepass $pw -file "$dir/backend.pem"
cacerts=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts
keytool -importkeystore -noprompt -srckeystore "$cacerts" -srcstorepass changeit -destkeystore "$dir/truststore.p12" \
  -deststoretype PKCS12 -deststorepass $pw >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias backend -file "$dir/backend.pem" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass $pw
