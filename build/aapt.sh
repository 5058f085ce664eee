#!/bin/bash
# Run by app/pom.xml: compiles src/main/res with every AAR's res/ (unpacked by libs/android-aars) into
# app/target/resources.apk and the app's R.java, writes an R for each library package (its nested classes extend
# the app's, so library code finds its ids there) and Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/app/target
gen=$target/generated-sources/r
aars=$root/libs/android-aars/target/aars

res=()
for dir in "$aars"/*/res; do
    res+=(-S "$dir")
done
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" -J "$gen" -F "$target/resources.apk"

appR=$gen/com/lannono/android/R.java
sed -i 's/public static final class/public static class/' "$appR"
kinds=$(sed -n 's/^ *public static class \([a-z]*\) {.*/\1/p' "$appR")
for package in $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aars"/*/AndroidManifest.xml | sort -u); do
    mkdir -p "$gen/${package//.//}"
    {
        echo "package $package;"
        echo "public final class R {"
        for kind in $kinds; do
            echo "    public static class $kind extends com.lannono.android.R.$kind {}"
        done
        echo "}"
    } > "$gen/${package//.//}/R.java"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.lannono.android
EOF
