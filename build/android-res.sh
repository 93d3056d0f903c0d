#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes,
# their res/ folders are linked with the app's own by Debian's aapt, which writes the R
# classes (constant ids) of the app and of every library into target/generated-sources/r
# and the resource apk that Robolectric reads into target/android/resources.ap_.
set -euo pipefail
framework_res=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
rm -rf "$target/aar" "$target/generated-sources/r" "$target/android"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/android"
res_args=(-S "$base/src/main/res")
packages=com.synonex.alarmtimer:com.synonex.equalizer
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$package
  fi
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -I "$framework_res" "${res_args[@]}" \
  --auto-add-overlay --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/android/resources.ap_"
