#!/usr/bin/env bash
# What Capacitor's Gradle build does for the app, done for Maven (pom.xml runs this before the
# compiler): installs the npm parts, unpacks the AARs that the dependency plugin copied into
# target/libs onto the class path, links the resources of the app and of every library with aapt
# into the resource apk and the libraries' R classes, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
out=target
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --prefer-offline --no-audit --no-fund

rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

# An AAR's classes are in its classes.jar and libs/*.jar; a plain jar is its classes.
unpack() { # unpack LIBRARY CLASSES
  local dir
  case "$1" in *.jar) unzip -qo "$1" -d "$2"; return ;; esac
  dir="$out/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  true
}

res=(-S src/main/res -S "$cap/res")
packages=""
for lib in "$out"/libs/*; do
  unpack "$lib" "$out/classes"
  dir="$out/aar/$(basename "$lib" .aar)"
  [ -d "$dir/res" ] || continue
  # aapt v1 takes an id only as an item.
  grep -rlE '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
for lib in "$out"/test-libs/*.aar; do unpack "$lib" "$out/test-classes"; done

cp "$cap"/assets/* src/main/assets/* "$out/assets/"
# The app's own R.java stands in the sources; aapt writes Capacitor's and the libraries' R.
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$out"/test-libs/android-all-14-robolectric-10818077.jar \
  "${res[@]}" -A "$out/assets" \
  -F "$out/resources.ap_" -m -J "$out/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=cz.garrania.customer
PROPERTIES
