#!/usr/bin/env bash
# Unpacks the copied AARs (target/aar): their classes.jar goes to target/classes, Robolectric's own
# androidx ones to target/test-classes. Then aapt makes R and the resource apk from src/main/res and
# the AARs' res, and test_config.properties tells Robolectric where they are.
set -e
t=$PWD/target
rm -rf "$t/aar-x" && mkdir -p "$t/aar-x" "$t/classes/com/android/tools" "$t/test-classes" "$t/generated-sources/r"
res=() packages=()
for aar in $(find "$t/aar" -name '*.aar' | sort); do
    d=$t/aar-x/$(dirname "${aar#$t/aar/}")
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    case $aar in "$t/aar/androidx/"*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
    [ "$out" = "$t/classes" ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=photoeditor.phototomoviemaker\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/classes/com/android/tools/test_config.properties"
