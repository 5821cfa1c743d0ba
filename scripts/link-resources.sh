#!/bin/sh
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied, puts their
# classes where the compilers and surefire see them, and links the app's and the libraries'
# resources with Debian's aapt into one table, with an R class for each library.
set -e
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES=""
PKGS=""
mkdir -p "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" \
  "$T/test-classes/com/android/tools"

unpack() { # aar, folder that takes its classes
  d=$T/aar/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$1")
  if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
}

for aar in "$T"/aars/*.aar; do
  unpack "$aar" "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 refuses <id name="x"/> in values; the <item> form says the same.
    for v in "$d"/res/values/*.xml; do
      sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$v"
    done
    RES="$RES -S $d/res"
  fi
  # Each library whose R.txt names resources reads them through its own R class; the project
  # holds androidx.fragment.R itself.
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.fragment ]; then PKGS="$PKGS:$pkg"; fi
done
for aar in "$T"/test-aars/*.aar; do unpack "$aar" "$T/test-aar-classes"; done

aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" \
  -S "$ROOT/src/main/res" $RES -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "${PKGS#:}"
# The app's R is src/main/java/com/dorbero/detect/R.java.
rm -f "$T/generated-sources/r/com/dorbero/detect/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.dorbero.detect
EOF
