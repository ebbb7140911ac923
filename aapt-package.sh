#!/usr/bin/env bash
# Packages src/main/res with every unpacked AAR's res into the resource APK that Robolectric reads,
# and writes R.java for the library packages (the app's own R classes are the hand-written ones).
# Unzips each AAR beside itself first.
# Usage: aapt-package.sh <aar dir> <R output dir> <apk> <framework-res.apk>
set -euo pipefail
aars=$1 out=$2 apk=$3 framework=$4
cd "$(dirname "$0")"
for aar in "$aars"/*.aar; do
  [ -f "${aar%.aar}/AndroidManifest.xml" ] || unzip -q -o "$aar" -d "${aar%.aar}"
done
args=() pkgs=()
for d in "$aars"/*/; do
  # Debian's aapt links against the API 29 framework: resources for newer APIs are left out, and
  # framework attributes that API 29 lacks or that a library redeclares are made acceptable to it.
  if [ -d "$d/res" ]; then
    find "$d/res" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s#<attr\b([^>]*?)\s+format="[^"]*"([^>]*name="android:[^"]*")#<attr$1$2#g;
      s#<attr\b([^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"#<attr$1#g;
      s#<id name=#<item type="id" name=#g;
      s#<attr name="android:lStar"\s*/>##g' {} +
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf "$out" && mkdir -p "$out"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$framework" -J "$out" -F "$apk" --extra-packages "$extra"
rm -rf "$out/com/weltabex/R.java" "$out/tv"
# The libraries read ColorStateListItem_android_lStar; API 29 has no android:lStar, so it names their own lStar.
find "$out" -name R.java -exec perl -pi -e \
  's#^(\s*public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)#$1 public static final int ColorStateListItem_android_lStar=$2;#' {} +
