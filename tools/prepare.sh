#!/usr/bin/env bash
# Run by Maven at generate-sources. Fetches Capacitor's Android bridge (npm @capacitor/android) and
# Star's StarIO10 SDK (npm react-native-star-io10) into target/npm, puts the classes of every AAR on
# the class path (target/classes), and links the example app's resources, Capacitor's and the
# AARs' with Debian's aapt into target/example-res.apk and the R classes, for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/npm" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

fetch() { # package@version dir
  if [ ! -d "$T/npm/$2/package" ]; then
    mkdir -p "$T/npm/$2"
    (cd "$T/npm" && npm pack --silent "$1" > "$2.name")
    tar xzf "$T/npm/$(cat "$T/npm/$2.name")" -C "$T/npm/$2"
  fi
}
# Done already, unless the app's manifest, assets or this script changed since.
if [ -z "$(find example/AndroidManifest.xml example/assets tools/prepare.sh -newer "$T/example-res.apk" 2>/dev/null)" ] \
  && [ -f "$T/example-res.apk" ] && [ -f "$T/classes/com/starmicronics/stario10/StarPrinter.class" ] && [ -f "$T/classes/androidx/appcompat/app/AppCompatActivity.class" ]; then
  exit 0
fi
fetch @capacitor/android@7.4.4 cap
fetch react-native-star-io10@1.13.0 star
CAP=$T/npm/cap/package/capacitor/src/main

unpack_classes() { # aar-dir
  unzip -qo "$1/classes.jar" -d "$T/classes"
  for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
  return 0
}

RES_ARGS=(-S "$CAP/res")
PACKAGES=com.getcapacitor.android
rm -rf "$T/aar"
mkdir -p "$T/aar"
for aar in "$T"/aars/*.aar "$T/npm/star/package/android/src/lib/stario10.aar"; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir"
  case "$aar" in *stario10.aar) continue ;; esac # its R.txt names no resource of its own
  if [ -d "$dir/res" ]; then
    # aapt v1 wants <item type="id" .../> where AARs use the <id .../> shorthand.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

# androidx.core names android:lStar (API 31), which Debian's Android 10 framework lacks: a stub
# package "android" declares it at its real id.
STUB=$T/lstar
mkdir -p "$STUB/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
cat > "$STUB/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$T/lstar.apk"

ASSETS=$T/assets
rm -rf "$ASSETS" && mkdir -p "$ASSETS"
cp "$CAP/assets/native-bridge.js" example/assets/* "$ASSETS/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M example/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -I "$T/lstar.apk" \
  --extra-packages "$PACKAGES" \
  -J "$T/generated-sources/r" -F "$T/example-res.apk" -A "$ASSETS" 2> >(grep -v "ResourceType W" >&2)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/example-res.apk
android_merged_manifest=$PWD/example/AndroidManifest.xml
android_merged_assets=$PWD/$ASSETS
android_custom_package=com.cyleto.capacitor.example
EOF
