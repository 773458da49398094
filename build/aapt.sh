#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes.jar into target/classes). Then compiles src/main/res with the unpacked AARs' res folders (Debian's aapt 1): writes R.java for the
# app and every library package, target/resources.ap_, the merged assets, and the class-path file
# com/android/tools/test_config.properties through which Robolectric finds the app.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar-unpacked"
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$aars/$name" ] || { mkdir -p "$aars/$name" && unzip -qo "$aar" -d "$aars/$name"; }
    if [ -f "$aars/$name/classes.jar" ]; then unzip -qn "$aars/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
done
gen="$target/generated-sources/r"
assets="$target/merged-assets"
mkdir -p "$gen" "$target/classes/com/android/tools"
rm -rf "$assets" && mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
res_args=() packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/assets" ] && cp -rn "$dir/assets/." "$assets/"
    [ -f "$dir/AndroidManifest.xml" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case "$pkg" in android.support.*|"") continue ;; esac
    packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A "$assets" -0 mp3 -0 pdf -0 hex \
    -J "$gen" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.belmelio.app.sbapp
PROPS
