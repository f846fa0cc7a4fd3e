#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries (AARs) that Maven lists,
# puts their classes on the class path, and has Debian's aapt compile the app's and the libraries'
# resources into R classes and the resource apk that Robolectric reads.
# Usage: tools/android-res.sh <target dir> <src/main dir>
set -euo pipefail
target=$1
main=$2
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res"; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install -y android-framework-res"; exit 1; }

unpack() { # <list file> <aar folder> <classes folder>; prints the unpacked folders in list order
  local list=$1 dir=$2 classes=$3
  mkdir -p "$dir" "$classes"
  [ -f "$list" ] || return 0
  tr ':' '\n' < "$list" > "$list.lines"
  while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    local name out
    name=$(basename "$aar" .aar)
    out=$dir/$name
    if [ ! -f "$out/.done" ]; then
      rm -rf "$out"; mkdir -p "$out"
      (cd "$out" && unzip -q -o "$aar")
      touch "$out/.done"
    fi
    if [ -f "$out/classes.jar" ]; then (cd "$classes" && unzip -q -o "$out/classes.jar" -x 'META-INF/*'); fi
    for jar in "$out"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$classes" && unzip -q -o "$jar" -x 'META-INF/*'); fi
    done
    echo "$out"
  done < "$list.lines"
}

unpack "$target/aars-main.txt" "$target/aar/main" "$target/classes" > "$target/aar-main-dirs.txt"
unpack "$target/aars-test.txt" "$target/aar/test" "$target/test-classes" > "$target/aar-test-dirs.txt"

args=(-S "$main/res")
packages=()
while read -r dir; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done < "$target/aar-main-dirs.txt"

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r" "$target/android"
assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -I "$framework" "${args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/android/resources.ap_"
cp "$main/AndroidManifest.xml" "$target/android/AndroidManifest.xml"
