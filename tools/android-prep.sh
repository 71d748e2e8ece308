#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources):
#  1. unpack every AAR that dependency:copy put in target/aar-files/{main,test};
#     their classes.jar (+ libs/*.jar) go into target/classes (main) or target/test-classes (test-only),
#     so they are on the compile, test and run class paths;
#  2. aapt: R.java for every library package that has resources (and, only to check ids, for the app),
#     and the resource APK that Robolectric loads (binary resources mode).
# usage: android-prep.sh <basedir> <builddir> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3
AARS="$OUT/aar/main"

unpack() { # scope classes-dir
  local f d
  mkdir -p "$OUT/aar/$1" "$2"
  for f in "$OUT/aar-files/$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$OUT/aar/$1/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -q -o "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
    fi
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$2"; fi
    for j in "$d"/libs/*.jar; do if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
  done
}
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
unpack main "$OUT/classes"
unpack test "$OUT/test-classes"
GEN="$OUT/generated-sources/r"
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT/aapt"

# aapt 1 (Debian's, Android 10) predates some aapt2 syntax that current AARs use: rewrite it in the unpacked copies
# ... and is linked against Debian's framework-res.apk, which is API 29: drop resource folders for API 30 and up
find "$AARS" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -print0 | xargs -0 -r rm -rf
find "$AARS" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'

resargs=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: ${#resargs[@]} res args, extra packages: $extra"

aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${resargs[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  --extra-packages "$extra" \
  --output-text-symbols "$OUT/aapt" \
  -F "$OUT/aapt/resources.ap_"

# Test APK: like AGP's debug merge of ui-test-manifest, add its <activity> (androidx.activity.ComponentActivity,
# which createComposeRule() launches) to the app manifest; Robolectric reads the manifest from this APK.
TM=$(ls -d "$OUT"/aar/test/androidx.compose.ui.ui-test-manifest-*/ 2>/dev/null | head -1)
mkdir -p "$OUT/aapt/test"
if [ -n "$TM" ]; then
  sed -n '/<application>/,/<\/application>/p' "$TM/AndroidManifest.xml" | sed '1d;$d' > "$OUT/aapt/test/extra.xml"
  awk -v extra="$OUT/aapt/test/extra.xml" '/<\/application>/ { while ((getline l < extra) > 0) print l } { print }' \
    "$BASE/src/main/AndroidManifest.xml" > "$OUT/aapt/test/AndroidManifest.xml"
else
  cp "$BASE/src/main/AndroidManifest.xml" "$OUT/aapt/test/AndroidManifest.xml"
fi
aapt package -f --auto-add-overlay \
  -M "$OUT/aapt/test/AndroidManifest.xml" \
  "${resargs[@]}" \
  -I "$FRAMEWORK" \
  -F "$OUT/aapt/test/resources.ap_"

# The app keeps its hand-written src/main/java/ir/lannetor/barberowner/R.java: check that aapt gave the same ids, then drop the generated one.
APP_R="$GEN/ir/lannetor/barberowner/R.java"
check() { # type name expected
  local got; got=$(grep -E "^int $1 $2 " "$OUT/aapt/R.txt" | awk '{print $4}')
  if [ "$((got))" != "$3" ]; then echo "aapt gave $1/$2 = $got, expected $3 (fix res/values/public.xml)" >&2; exit 1; fi
}
check string app_name 2131230721
check style Theme_BarberOwner 2131296266
rm -f "$APP_R"
echo "aapt: ok -> $OUT/aapt/resources.ap_"
