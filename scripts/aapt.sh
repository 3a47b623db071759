#!/usr/bin/env bash
# Build step run by Maven (generate-sources), after the AARs are copied into target/aars:
# unpacks each, puts each AAR's classes.jar on the class path (unzipped into target/classes) and compiles the
# project's res with every AAR's res through Debian's aapt, which writes R for com.brarazo.luci
# and for each library package, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
res=()
[ -d src/main/res ] && res=(-S src/main/res)
packages=()
mkdir -p "$out/classes" "$out/generated-sources/r"
for file in "$out"/aars/*.aar; do
    aar="${file%.aar}"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$out/classes"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # Debian's aapt rejects the <id name="..."/> form that some AARs use, and its framework
        # (API 29) lacks android:lStar: a local attr keeps the R field that core reads.
        find "$aar/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$out/resources.ap_"
