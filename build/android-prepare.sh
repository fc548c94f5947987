#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and links the app's resources with every AAR's
# resources using Debian's aapt (packages aapt and android-framework-res), for Robolectric.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # scope folder, classes folder
  for aar in "$work/$1"/*.aar; do
    name=$(basename "$aar" .aar)
    if [ "$1" = test ] && [ -f "$work/main/$name.aar" ]; then continue; fi
    dir=$work/unpacked/$name
    if [ ! -d "$dir" ]; then mkdir -p "$dir"; (cd "$dir" && jar xf "$aar"); fi
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$2" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF); fi
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# aapt 1 reads no <id name="x"/>; each library's res is linked from a copy that spells it as an item.
res_args=() packages=()
for aar in "$work/main"/*.aar; do
  dir=$work/unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$dir/res-aapt"; cp -r "$dir/res" "$dir/res-aapt"
    { grep -rl "<id name=" "$dir/res-aapt" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    res_args+=(-S "$dir/res-aapt")
  fi
  if [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done

# androidx.core uses android:lStar (API 31), which Debian's framework-res lacks: a one-attribute
# package named android gives it.
lstar=$target/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$lstar/res/values/values.xml"
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"

mkdir -p "$target/assets"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$target/assets" -I "$framework" -I "$lstar/lstar.apk" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_" 2> >(grep -v 'ResourceType\|ResTable' >&2 || true)
# The committed R.java keeps the app's ids (pinned in res/values/public.xml).
rm -f "$target/generated-sources/r/br/com/valratix/minhafila/totem/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=br.com.valratix.minhafila.totem
PROPS
