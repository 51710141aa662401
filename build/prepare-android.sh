#!/usr/bin/env bash
# Prepares the Android parts Maven itself cannot handle: unpacks the AARs' classes and the
# PullToRefresh apklib, lets aapt make the R classes and the binary resources, and writes the
# configuration Robolectric reads. Called by the pom's exec-maven-plugin (generate-sources).
set -euo pipefail
base="$1"
target="$base/target"
aar="$target/aar"
apklib="$target/apklib/pulltorefresh"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$apklib"

# AARs of the app go to target/classes, those only the tests use to target/test-classes.
unpack() {
    local tmp
    tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x "META-INF/*" -d "$2" 2>/dev/null
    done
    rm -rf "$tmp"
}
for f in "$aar"/*.aar; do
    [ -e "$f" ] && unpack "$f" "$target/classes"
done
for f in "$aar"-test/*.aar; do
    [ -e "$f" ] && [ ! -e "$aar/$(basename "$f")" ] && unpack "$f" "$target/test-classes"
done

for f in "$aar"/*.apklib; do
    [ -e "$f" ] && unzip -qo "$f" -d "$apklib"
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$apklib/res" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    --custom-package de.belmevan.pulsschlag \
    --extra-packages com.handmark.pulltorefresh.library \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=de.belmevan.pulsschlag
PROPS
