#!/usr/bin/env bash
# Runs in Maven's initialize phase (maven-antrun-plugin), after
# maven-dependency-plugin:copy-dependencies has put the AARs in target/aar/{main,test}.
#  1. unpacks every AAR; its classes.jar goes into target/classes (main AARs)
#     or target/test-classes (test-only AARs), so Maven/kotlinc/javac/surefire see them
#  2. writes res/values/public.xml from the hand-written R.java (fixed ids)
#  3. aapt (Android 10, Debian) compiles app + library resources into one resources apk
#     and generates R.java for every library package (the AARs carry none)
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASE=${1:-$(pwd)}
T=$BASE/target
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }

X=$T/aar/x
rm -rf "$X" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/aapt/gen" "$T/generated-sources/aapt"

uz() { local rc=0; unzip -q -o "$@" >/dev/null 2>&1 || rc=$?; [ $rc -eq 0 ] || [ $rc -eq 1 ] || [ $rc -eq 11 ]; }
unpack() { # $1 = main|test, $2 = classes dir  (test = AARs only on the test class path)
  for aar in "$T/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$1" = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    d=$X/$1/$(basename "$aar" .aar); mkdir -p "$d"
    uz "$aar" 'classes.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' 'libs/*.jar' -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      uz "$j" -x 'META-INF/MANIFEST.MF' -d "$2"
    done
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

# --- 2. public.xml from R.java: every id in the hand-written R keeps its value
RJAVA=$BASE/src/main/java/$(echo "$APP_PKG" | tr . /)/R.java
mkdir -p "$T/aapt/res-public/values"
python3 - "$RJAVA" "$T/aapt/res-public/values/public.xml" <<'EOF'
import re, sys
src = open(sys.argv[1]).read()
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for m in re.finditer(r'class\s+(\w+)\s*\{(.*?)(?=\bclass\s|\Z)', src, re.S):
    typ, body = m.group(1), m.group(2)
    if typ == 'styleable': continue
    for f in re.finditer(r'int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', body):
        name, val = f.group(1), int(f.group(2), 0)
        out.append(f'  <public type="{typ}" name="{name}" id="0x{val:08x}"/>')
out.append('</resources>')
open(sys.argv[2], 'w').write('\n'.join(out) + '\n')
EOF

# --- 3. library resources (filtered) + aapt
RES_ARGS=(-S "$BASE/src/main/res" -S "$T/aapt/res-public")
PKGS=()
for d in "$X"/main/*/; do
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && PKGS+=("$p")
  if [ -d "$d/res" ]; then
    mkdir -p "$T/aapt/libres/$n"; cp -r "$d/res" "$T/aapt/libres/$n/"
    RES_ARGS+=(-S "$T/aapt/libres/$n/res")
  fi
done
# Android 10's framework-res lacks attributes newer than API 29 (android:lStar, API 31)
grep -rlE 'android:lStar' "$T/aapt/libres" 2>/dev/null | xargs -r sed -i -E '/android:lStar/d'
# aapt2-only short form <id name="x"/> -> aapt(1) form <item type="id" name="x"/>
grep -rlE '<id name=' "$T/aapt/libres" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" --extra-packages "$EXTRA" --non-constant-id \
  -J "$T/aapt/gen" -F "$T/aapt/resources.ap_"
# the app's own R is the hand-written one: drop aapt's copy, keep library R classes
rm -f "$T/aapt/gen/$(echo "$APP_PKG" | tr . /)/R.java"
cp -r "$T/aapt/gen/." "$T/generated-sources/aapt/"

# --- 4. Robolectric "build system API" properties (binary resources mode)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/aapt/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-prepare: $(ls "$X"/main | wc -l) main AARs, $(ls "$X"/test 2>/dev/null | wc -l) test AARs, $(echo "$EXTRA" | tr : '\n' | wc -l) library R packages"
