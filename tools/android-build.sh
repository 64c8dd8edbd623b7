#!/usr/bin/env bash
# Runs in generate-sources (maven-antrun-plugin), after maven-dependency-plugin copied every AAR to target/aar.
# 1. unpack each AAR; put its classes.jar (and libs/*.jar) contents into target/classes, which is on both
#    Kotlin's compile class path and Surefire's test class path;
# 2. aapt: app res + every AAR's res -> one resource table (target/resources.ap_) and R.java for the app
#    and for every AAR's package (library classes.jar reference R fields that only the app build creates);
# 3. javac the R classes into target/classes;
# 4. tell Robolectric (binary resources) where manifest + resource table are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/manifest $T/classes $T/test-classes/com/android/tools $T/r-src
res=(-S src/main/res); pkgs=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    # (a) AAPT2-only shorthand that Debian's aapt (AAPT1) rejects: <id name="x"/> == <item name="x" type="id"/>
    # (b) android:lStar (API 31) is not in API 29's framework-res.apk: a local attr named android_lStar yields
    #     the same R field (R.styleable.ColorStateListItem_android_lStar) androidx.core reads; no XML sets it.
    sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
           -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# createComposeRule() launches androidx.activity.ComponentActivity, which Gradle's manifest merger would add
# from the ui-test-manifest AAR: copy that AAR's <application> children into the manifest given to aapt/Robolectric.
extra=$(sed -n '/<application>/,/<\/application>/{//!p}' $T/aar/*.ui-test-manifest-*/AndroidManifest.xml 2>/dev/null || true)
awk -v extra="$extra" '/<\/application>/{print extra} {print}' src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml
rm -rf $T/r-src/*
aapt package -f -m --auto-add-overlay -M $T/manifest/AndroidManifest.xml "${res[@]}" -I $FW \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/r-src -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.evrerix.neemovod
PROPS
