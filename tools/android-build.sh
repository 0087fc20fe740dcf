#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and has Debian's aapt make R (for the app and for each
# library package) and the resource apk that Robolectric reads.
# Usage: tools/android-build.sh AAR_DIR TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
aars=$1 target=$2 framework=$3

unpack() { # unpack SCOPE CLASSES_DIR
    for aar in "$aars/$1"/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$2"; fi
        done
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res=() pkgs=()
for dir in "$aars"/main/*/; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
