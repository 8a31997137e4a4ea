#!/usr/bin/env bash
# Build step (called by the pom): puts each AAR's classes on the class paths (Maven puts no AAR
# there) and makes R and the resource APK that Robolectric reads with Debian's aapt.
set -euo pipefail
framework=$1
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
unpack() { # list file, classes dir
    [ -f "$1" ] || return 0
    tr ':' '\n' < "$1" | while IFS= read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        d="$t/aar/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)"
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -qo "$aar" -d "$d"
            for jar in "$d/classes.jar" "$d"/libs/*.jar; do
                [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
            done
        fi
        echo "$d"
    done
}
for d in $(unpack "$t/aars-main.txt" "$t/classes") $(unpack "$t/aars-test.txt" "$t/test-classes"); do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.cyrimex.android' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${res[@]}" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
