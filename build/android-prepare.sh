#!/usr/bin/env bash
# Makes the androidx AARs usable by kotlinc, javac and Robolectric, which Maven cannot do by itself:
# unpacks their classes into target/classes (test AARs into target/test-classes), builds the libraries'
# R classes and the resource table with Debian's aapt, and writes Robolectric's test_config.properties.
# Arguments: the build directory, then the framework-res.apk to link against.
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

stamp=$target/aar-x/.done
if [ ! -f "$stamp" ] || [ "$base/pom.xml" -nt "$stamp" ]; then
    rm -rf "$target/aar-x"
    mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes"
    for kind in main test; do
        out=$target/classes
        [ "$kind" = test ] && out=$target/test-classes
        for aar in "$target/aar/$kind"/*.aar; do
            [ -e "$aar" ] || continue
            dir=$target/aar-x/$kind/$(basename "$aar" .aar)
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt v1 reads neither aapt2's <id name="x"/> shorthand nor the API 31 attr lStar.
            [ "$kind" = main ] && [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
                -e 's|<id name=\("[^"]*"\)\s*/>|<item type="id" name=\1/>|g' \
                -e '/lStar/d' {} +
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
            done
        done
    done
    touch "$stamp"
fi

# Resources: the app's own and each main AAR's, in one aapt run.
res_args=(-S "$base/src/main/res")
packages=()
for dir in "$target/aar-x/main"/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
gen=$target/generated-r
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework is API 29: the API 31 attribute dataExtractionRules is left out of aapt's copy.
mkdir -p "$target/aapt"
sed '/android:dataExtractionRules/d' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --non-constant-id --auto-add-overlay -J "$gen" -M "$target/aapt/AndroidManifest.xml" \
    "${res_args[@]}" "${assets[@]}" -I "$framework" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's own R stays the one in the sources, with its fixed ids (res/values/public.xml).
rm -f "$gen/com/ixtavia/nativeapp/R.java"
find "$gen" -name R.java > "$target/generated-r.list"
javac -nowarn -d "$target/classes" @"$target/generated-r.list"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ixtavia.nativeapp
PROPS
