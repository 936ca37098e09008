#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the AAR dependencies on the class paths
# (Maven puts no AAR there) and makes R and the resource APK with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
packages=()

unpack() { # unpack <aar> <classes dir>
    local dir=$t/aar-unpacked/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$2" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null; fi
    done
}

for aar in $t/aar/main/*.aar; do
    unpack "$aar" $t/classes
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    # The old support library's resources clash with androidx core's, which hold the same names.
    if [ -d "$dir/res" ] && [[ $aar != */com.android.support.* ]]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in $t/aar/test/*.aar; do
    if [ ! -f "$t/aar/main/$(basename "$aar")" ]; then unpack "$aar" $t/test-classes; fi
done

mkdir -p $t/generated-sources/r
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -0 mp3 \
    -I /usr/share/android-framework-res/framework-res.apk -m -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
