#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the Support Library AARs (copied to target/aars by
# maven-dependency-plugin) onto the class paths, and makes R.java and target/resources.ap_
# with Debian's aapt (packages aapt and android-framework-res).
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/tmp" "$target/generated-sources/aapt"
res_args=()
packages=()
for scope in main test; do
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aars/$scope/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt" --extra-packages "$extra" -F "$target/resources.ap_"
