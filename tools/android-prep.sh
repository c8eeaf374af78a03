#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): puts the androidx AARs' classes on the class path
# and links the app's resources with every AAR's resources through aapt, for the R classes and for
# Robolectric (target/resources.ap_). The AARs come from dependency:copy-dependencies (phase initialize).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/gen"; mkdir -p "$T/aar/x" "$T/gen" "$T/classes" "$T/test-classes"
res=(-S src/main/res); pkgs=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); x="$T/aar/x/$name"
  unzip -q -o "$aar" -d "$x"
  # Runtime AARs feed the app's classes; test-only ones (work-testing, androidx.test) the tests'.
  out="$T/test-classes"; [ -f "$T/aar/main/$name.aar" ] && out="$T/classes"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/android:lStar/android_lStar/g' {} +
    if grep -rq android_lStar "$x/res"; then
      mkdir -p "$x/res/values"
      echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$x/res/values/lstar.xml"
    fi
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FW" "${res[@]}" \
  --extra-packages "$extra" -J "$T/gen" -F "$T/resources.ap_"
# The app's own R.java is hand-written in src/main/java.
rm -f "$T/gen/holdings/metanet/jinos/R.java"
find "$T/gen" -name R.java > "$T/gen/sources.txt"
javac -nowarn -d "$T/classes" @"$T/gen/sources.txt"
