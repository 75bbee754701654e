#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and makes R and the resource apk with Debian's aapt.
# Usage: android.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

res=()
packages=""
unpack() { # <aar> <folder for its classes> [with-res]
    local dir="$target/aar/$(basename "$1" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    fi
    [ "${3:-}" = with-res ] || return 0
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    local package
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$package"
}

for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes" with-res; done
for aar in "$target"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/test-aar-classes"; done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" \
    -F "$target/resources.ap_"
