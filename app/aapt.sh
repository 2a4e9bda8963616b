#!/usr/bin/env bash
# Links the app's resources with those of the AARs (unpacked by ../libs/unpack.sh) through Debian's
# aapt: R.java for the app and for each library package, the resource package that Robolectric
# loads, and the test_config.properties that points Robolectric at them.
set -euo pipefail
A="$(cd "$(dirname "$0")" && pwd)"
P="$A/.."
T="$A/target"
mkdir -p "$T/generated-sources/r" "$T/robolectric/com/android/tools"
res=()
pkgs=()
for d in "$P"/libs/target/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$P/src/main/AndroidManifest.xml" -S "$P/src/main/res" "${res[@]}" -A "$P/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --custom-package io.tellerio.vpn --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/resources.ap_"
cat > "$T/robolectric/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=io.tellerio.vpn
EOT
