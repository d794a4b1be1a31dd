#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (API 29 framework-res), as the Android build would:
# unpacks every AAR (classes onto the class path, res/ into the link), generates R for the app and
# every library package, and writes the test_config.properties through which Robolectric finds them.
# Usage: bash .build/link-resources.sh AAPT FRAMEWORK_RES_APK   (run from the project's root, by Maven)
set -euo pipefail
AAPT=${1:-aapt}; FRAMEWORK=${2:-/usr/share/android-framework-res/framework-res.apk}
T=target; U=$T/aar; GEN=$T/generated-sources/r
mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$GEN" "$T/aar-ids/values"

unpack() { # $1 = aar file, $2 = class output dir
  local name; name=$(basename "$1" .aar)
  if [ ! -d "$U/$name" ]; then
    mkdir -p "$U/$name"; unzip -q -o "$1" -d "$U/$name"
    # aapt 1 does not know three aapt2-era forms: rewrite them in the AAR's copy
    if [ -d "$U/$name/res" ]; then
      find "$U/$name/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e \
        's/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/<attr name="$1"/g; s/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/$1/g'
    fi
  fi
  for j in "$U/$name"/classes.jar "$U/$name"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
  return 0
}
for a in "$T"/aars/*.aar; do unpack "$a" "$T/classes"; done
for a in "$T"/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" "$T/test-classes"; done

RES_ARGS=(); PKGS=()
for d in "$U"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  case "$(basename "$d")" in monitor-*) continue ;; esac
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  [ -n "$pkg" ] && PKGS+=("$pkg")
done
# forward @id references in library layouts: declare every one once
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' "$U"/*/res/layout* 2>/dev/null | sed 's#@id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$T/aar-ids/values/ids.xml"

APP_RES=(); [ -d src/main/res ] && APP_RES=(-S src/main/res)
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
EXTRA="co.eldenor.android.messenger:co.eldenor.android.sdk:androidx.lifecycle.runtime"
for p in "${PKGS[@]}"; do EXTRA="$EXTRA:$p"; done
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${APP_RES[@]}" "${RES_ARGS[@]}" -S "$T/aar-ids" "${ASSETS[@]}" \
  -J "$GEN" --extra-packages "$EXTRA" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=co.eldenor.messenger
PROPS
