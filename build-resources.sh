#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, androidx.test into
# target/test-classes) and runs aapt over the app's and the AARs' resources, giving R.java
# for the app and each library package, and the resource APK that Robolectric loads.
set -euo pipefail
aars=$1 target=$2 rsrc=$3 apk=$4 framework=$5
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$rsrc"
res=(-S "$base/src/main/res") packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$name" in androidx.test*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
  fi
  [[ "$name" == androidx.test* ]] && continue
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$rsrc" -F "$apk"
