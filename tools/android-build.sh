#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources. Args: <basedir> <build dir>
# 1) puts classes.jar (+ libs/*.jar) of every unpacked AAR into target/classes (main) or target/test-classes (test)
# 2) aapt2 compile + link app and AAR resources -> target/android/app.ap_ and R.java for every package
# 3) writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; T=$2
AAR=$T/aar; OUT=$T/android; RJ=$T/generated-sources/r
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$OUT" "$RJ" "$AAR"; mkdir -p "$OUT/flat" "$RJ" "$T/classes" "$T/test-classes/com/android/tools"
# unzip the .aar files copied by maven-dependency-plugin:copy-dependencies (per scope sub-directories)
for f in "$T"/aar-files/*/*.aar; do
  sc=$(basename "$(dirname "$f")"); scope=main; [ "$sc" = test ] && scope=test
  n=$(basename "$f" .aar); mkdir -p "$AAR/$scope/$n"
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'assets/*' -d "$AAR/$scope/$n" 2>/dev/null || true
done
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for d in "$AAR/$scope"/*/; do
    [ -d "$d" ] || continue
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  done
done
# resources
pkgs=(); overlays=()
for d in "$AAR"/main/*/ "$AAR"/test/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$OUT/flat/$n.zip"
    overlays+=(-R "$OUT/flat/$n.zip")
  fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/flat/app.zip"
# Debian's framework-res.apk is API 29; AARs use newer framework attrs (androidx.core >= 1.7: android:lStar).
# Debian's aapt2 cannot parse android-all 35's resources.arsc (newer table encoding), so build a tiny
# supplementary "android" package (aapt v1 -x => package id 0x01) holding just the missing attrs, with the
# real ids taken from android.R$attr in android-all, and pass it as a second -I.
ANDROID_ALL=$(ls "$HOME"/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar)
aapt2 dump resources "$FW" 2>/dev/null | grep -oE 'resource 0x[0-9a-f]+ attr/[A-Za-z_]+' | sed 's/.*attr\///' | sort -u > "$OUT/fw-attrs.txt"
find "$AAR" -path '*/res/*' -name '*.xml' -print0 | xargs -0 grep -hoE '(name="android:[a-zA-Z_]+"|android:[a-zA-Z_]+=)' \
  | grep -oE 'android:[a-zA-Z_]+' | sed 's/android://' | sort -u | comm -23 - "$OUT/fw-attrs.txt" > "$OUT/missing-attrs.txt"
INCLUDES=(-I "$FW")
if [ -s "$OUT/missing-attrs.txt" ]; then
  mkdir -p "$OUT/fwstub/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />' > "$OUT/fwstub/AndroidManifest.xml"
  consts=$(javap -constants -cp "$ANDROID_ALL" 'android.R$attr')
  { echo '<resources>'
    while read -r a; do
      id=$(echo "$consts" | sed -n "s/.* int $a = \([0-9]*\);/\1/p")
      [ -n "$id" ] && printf '<attr name="%s" /><public type="attr" name="%s" id="0x%08x" />\n' "$a" "$a" "$id"
    done < "$OUT/missing-attrs.txt"
    echo '</resources>'; } > "$OUT/fwstub/res/values/attrs.xml"
  aapt package -f -x -M "$OUT/fwstub/AndroidManifest.xml" -S "$OUT/fwstub/res" -F "$OUT/fwstub/android-stub.apk"
  INCLUDES+=(-I "$OUT/fwstub/android-stub.apk")
  echo "android-build: framework attrs added from API 35: $(paste -sd' ' "$OUT/missing-attrs.txt")"
fi
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx xyz.weldero.kakeibo | paste -sd: -)
mkdir -p "$OUT/assets"
aapt2 link -o "$OUT/app.ap_" "${INCLUDES[@]}" --manifest "$BASE/src/main/AndroidManifest.xml" \
  --min-sdk-version 24 --target-sdk-version 35 --auto-add-overlay --no-version-vectors \
  --java "$RJ" --extra-packages "$extra" -A "$OUT/assets" \
  "${overlays[@]}" -R "$OUT/flat/app.zip"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/app.ap_
android_merged_assets=$OUT/assets
android_custom_package=xyz.weldero.kakeibo
PROPS
echo "android-build: $(ls "$AAR"/main | wc -l) main AARs, $(ls "$AAR"/test 2>/dev/null | wc -l) test AARs, $(find "$RJ" -name R.java | wc -l) R.java"
