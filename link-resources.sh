#!/bin/bash
# Run by the build (pom.xml) before compiling: unpacks the AARs that maven-dependency-plugin copied,
# puts their classes into target/classes and links the app's res/ with theirs through Debian's aapt,
# writing R sources (target/generated-sources/r) and the resources package Robolectric reads (target/app.ap_).
set -e
cd "$(dirname "$0")"
t=target
x=$t/aars-x
rm -rf $x
mkdir -p $x $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar; do
  d=$x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/app.ap_
