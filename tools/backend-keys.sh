#!/usr/bin/env bash
# Makes the backend stand-in's certificate (for every host name the app calls) and a trust store holding it,
# once, in the given folder: server.p12 for stubs/backend/Backend.java, trust.p12 for the app's JVM.
set -euo pipefail
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
names=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/backend/hosts)
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext "SAN=$names" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.cer"
keytool -importcert -noprompt -alias backend -file "$dir/server.cer" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit
