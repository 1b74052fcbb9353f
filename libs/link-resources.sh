#!/bin/sh
# Links the app's and every AAR's resources with aapt (v1) into target/resources.ap_, generates the
# R classes into target/generated-sources/r and writes Robolectric's test_config.properties.
# Usage: link-resources.sh <repo root> <libs target dir>
set -eu
repo=$(cd "$1" && pwd)
target=$(cd "$2" && pwd)
unpacked=$target/aar-res
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/assets"

# app res first: on a clash the first -S wins
set -- -S "$repo/src/main/res"
packages=""
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt 2>/dev/null || true)
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id> tag, and API 29's framework has no android:lStar (core's ColorStateListItem)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    set -- "$@" -S "$dir/res"
  fi
  # an R class only for libraries whose code has one (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="${packages:+$packages:}$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$repo/src/main/AndroidManifest.xml" \
  "$@" \
  --extra-packages "$packages" \
  -J "$gen" \
  -F "$target/resources.ap_"

# The same app as version 400: the newer build the update tests offer from the stand-in server.
aapt package -f --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$repo/src/main/AndroidManifest.xml" \
  "$@" \
  --version-code 400 --version-name 3.1.70 --replace-version \
  -F "$target/update-400.apk"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$repo/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=space.renlenia.player
EOF
