#!/usr/bin/env bash
# Makes the photo-service stand-in's certificate, for every host the app calls, and a trust
# store holding it for the test JVM. Made at build time, so it never expires in the repo.
set -e
dir=$1
[ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
hosts=picasaweb.google.com,api.flickr.com,api.500px.com,lh3.googleusercontent.com,farm1.staticflickr.com,drscdn.500px.org
san=dns:${hosts//,/,dns:}
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias standin -keystore "$dir/server.p12" -storepass changeit -file "$dir/standin.cer"
keytool -importcert -noprompt -alias standin -file "$dir/standin.cer" -keystore "$dir/trust.p12" \
    -storetype PKCS12 -storepass changeit
