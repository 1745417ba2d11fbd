#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the support library's classes into target/classes
# (and the test-only AARs' classes into target/test-classes),
# and compiles the app's resources with the AARs' res folders into R.java and target/resources.ap_,
# which Robolectric reads through test_config.properties.
set -euo pipefail
framework_res=$1
target=target
res_args=()
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
# The AARs that only the tests use (Robolectric's androidx.test) go on the test class path
for aar in "$target"/aar-test/*.aar; do
  [ -f "$target/aar/$(basename "$aar")" ] || unzip -q -p "$aar" classes.jar > "$target/test.jar"
  [ -s "$target/test.jar" ] && unzip -q -o "$target/test.jar" -d "$target/test-classes"
  rm -f "$target/test.jar"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$framework_res" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.v7.cardview:android.support.coordinatorlayout:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.transition
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=org.lorsalia.app.chants
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
PROPS
