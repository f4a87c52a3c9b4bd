#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (BUILD.md): their classes go to target/classes (test-scoped
# ones to target/test-classes), then one aapt run compiles the app's res with every library's res
# into R.java for each package and the resource apk that Robolectric loads.
set -euo pipefail
base=$1
target=$2
work=$target/aar/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=()
pkgs=()
for aar in "$target"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    out=$target/test-classes
    [ -f "$target/aar/main/$name.aar" ] && out=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    done
    if [ "$out" = "$target/classes" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 rejects aapt2's <id name=".."/> in values files
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --custom-package com.raldanex.kit \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -F "$target/resources.ap_"
