#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AAR dependencies (Maven puts no AAR on a class path)
# and runs Debian's aapt to make R and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aars" "$T/classes" "$T/aar-test-classes" "$T/generated-sources/r"
main_aars=$(tr ':' '\n' < "$T/aars-main.txt")
res_args=()
unpack() { # $1 aar, $2 classes folder
  local d="$T/aars/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")_$(basename "$1" .aar)"
  rm -rf "$d"; unzip -q -o "$1" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
}
for aar in $main_aars; do unpack "$aar" "$T/classes"; done
for aar in $(tr ':' '\n' < "$T/aars-test.txt"); do
  grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$T/aar-test-classes"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.constraint:com.bumptech.glide
