#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar/{main,test}, puts their classes on the class paths, packages the resources with
# aapt (app res + each library's res) and writes Robolectric's test_config.properties.
set -euo pipefail
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/aar/res" "$T/generated-sources/aapt"
res=() pkgs=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar) d=$T/aar/x/$name out=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ "$out" = "$T/classes" ] && [ -d "$d/res" ]; then  # aapt v1 can't read <id name=/> nor android:lStar
      cp -r "$d/res" "$T/aar/res/$name"
      find "$T/aar/res/$name" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item name="\1" type="id"/>#g; s# android:lStar="[^"]*"##g; /<attr name="android:lStar"/d' {} +
    fi
  fi
  [ -d "$T/aar/res/$name" ] && res+=(-S "$T/aar/res/$name")
  # an R class for each main library that has resources it refers to
  if [ "$out" = "$T/classes" ] && [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/resources.ap_"
rm "$T/generated-sources/aapt/za/co/raltevex/urbanflowscholar/R.java"  # the hand-written R.java is kept
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=za.co.raltevex.urbanflowscholar
P
