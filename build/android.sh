#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aars holds, rewrites AppIntro for
# AndroidX with Jetifier, makes R with aapt and the service interface with aidl, and tells
# Robolectric where the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aidl" \
    "$T/test-classes/com/android/tools"

intro=$(ls "$T"/aars/appintro-*.aar)
if [ ! -f "$T/jetified/appintro.aar" ]; then
    mkdir -p "$T/jetified"
    mvn -q -B -f build/jetifier.xml dependency:build-classpath -Dmdep.outputFile="$T/jetifier.cp"
    java -cp "$(cat "$T/jetifier.cp")" build/Jetify.java "$intro" "$T/jetified/appintro.aar"
fi

res=()
packages=
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    [ "$aar" = "$intro" ] && aar="$T/jetified/appintro.aar"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages="${packages:+$packages:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$FRAMEWORK" --extra-packages "$packages" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

find src/main/aidl -name '*.aidl' -exec aidl --lang=java -Isrc/main/aidl -o"$T/generated-sources/aidl" {} \;

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.pelvitia.zleep\n' \
    "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
    > "$T/test-classes/com/android/tools/test_config.properties"
