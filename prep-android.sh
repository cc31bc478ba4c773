#!/usr/bin/env bash
# Explodes the AARs that dependency:copy-dependencies put in target/aars (compile scope) and
# target/test-aars (test scope) into target/classes resp. target/test-classes, links the app's res/
# with every AAR's res/ through Debian's aapt (one R class per library package, same ids) and writes
# Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
B="$(cd "$(dirname "$0")" && pwd)"; T="$B/target"
FW=/usr/share/android-framework-res/framework-res.apk
M="$B/src/main/AndroidManifest.xml"
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"
S=(); P=()
explode() { # $1 = aar, $2 = class output dir
  local n d j; n=$(basename "$1" .aar); d="$T/aar/$n"; mkdir -p "$d"; (cd "$d" && unzip -qo "$1")
  [ -f "$d/classes.jar" ] && (cd "$2" && unzip -qo "$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$2" && unzip -qo "$j"); done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then S+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  return 0
}
shopt -s nullglob
for f in "$T"/aars/*.aar; do explode "$f" "$T/classes"; done
for f in "$T"/test-aars/*.aar; do [ -e "$T/aars/$(basename "$f")" ] || explode "$f" "$T/test-classes"; done
EXTRA=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$M" -S "$B/src/main/res" "${S[@]}" -A "$B/src/main/assets" \
  -I "$FW" -J "$T/generated-sources/aapt" ${EXTRA:+--extra-packages "$EXTRA"} -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$M
android_resource_apk=$T/resources.ap_
android_custom_package=com.welvatia.photoeditor
P
