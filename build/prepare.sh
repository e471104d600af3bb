#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars (and target/test-aars), puts their classes into
# target/classes (the test-only ones into target/test-classes), runs Debian's aapt once to make R
# for the app and the libraries and the compiled resources (target/resources.ap_) that
# Robolectric reads, and makes the company server stand-in's key pair and trust store.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=target
unpacked=$target/aar-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt 10 does not know the <id name="x"/> shorthand of newer values files
        find "$dir/res" -name '*.xml' -path '*values*' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# AARs that only the tests use (Robolectric's androidx.test monitor): classes only
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] && continue
    dir=$unpacked/test-$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -q -o "$aar" classes.jar -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework_res" \
    "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

# Key pair and trust store for the company server stand-in (stubs/host/standin/CompanyServer.java)
keys=$target/standin
if [ ! -f "$keys/truststore.p12" ]; then
    mkdir -p "$keys"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=rtc.partner.example \
        -ext SAN=dns:rtc.partner.example,dns:erp.partner.example,dns:rtc.server-two.example,dns:localhost,ip:127.0.0.1 \
        -keystore "$keys/server.p12" -storetype PKCS12 -storepass standin -keypass standin
    keytool -exportcert -alias server -keystore "$keys/server.p12" -storepass standin -file "$keys/server.crt"
    keytool -importcert -noprompt -alias server -file "$keys/server.crt" \
        -keystore "$keys/truststore.p12" -storetype PKCS12 -storepass standin
fi
