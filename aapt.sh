#!/usr/bin/env bash
# Run by Maven in generate-sources: aapt.sh AAR_DIR CAPACITOR_DIR TARGET_DIR
# Unpacks the AARs (their classes into target/classes), then has Debian's aapt make R for this
# plugin and every library package, the resource apk, and Robolectric's test_config.properties.
set -euo pipefail
aars=$1 capacitor=$2 target=$3
root=$(cd "$(dirname "$0")" && pwd)
res=(-S "$root/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -d "$dir/res" ]; then
        # old aapt reads <id name="x"/> only as <item type="id" name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$capacitor/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.brilavan.media
EOF
