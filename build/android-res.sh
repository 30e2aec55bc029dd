#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied into target/aars (their classes onto the class
# paths), then runs Debian's aapt over the app's and the libraries' resources: it writes R into
# target/generated-sources/r and the resource table Robolectric loads, target/resources.ap_.
# Usage (from pom.xml): build/android-res.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

for kind in main test; do
  out=$target/classes; [ $kind = test ] && out=$target/test-classes
  for aar in "$aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
  done
  rm -rf "$out/META-INF"
done

# Debian's aapt (API 29 framework) rejects four forms of newer library resources.
libs=$(find "$aars/main" -mindepth 2 -maxdepth 2 -type d -name res | sort)
for res in $libs; do
  find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' \
    -e 's#<id name=("[^"]*")\s*>\s*</id>#<item type="id" name=\1/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
  case $res in */material-*) find "$res" -name '*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g' ;; esac
done

sources=(-S src/main/res)
packages=
for res in $libs; do
  dir=$(dirname "$res")
  sources+=(-S "$res")
  if [ -s "$dir/R.txt" ]; then
    packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)${packages:+:$packages}
  fi
done

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${sources[@]}" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"
