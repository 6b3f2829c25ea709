#!/bin/bash
# Unpacks the AARs copied by maven-dependency-plugin, runs Debian's aapt once over the app's and the libraries'
# res (making R for every package and the resource package Robolectric reads), writes BuildConfig and
# com/android/tools/test_config.properties. Usage: android-resources.sh <basedir> <build dir>
set -e
BASE=$1; OUT=$2
MANIFEST=$BASE/src/main/AndroidManifest.xml
LIBS=$OUT/aars/lib; GEN=$OUT/generated-sources
mkdir -p "$OUT/classes" "$OUT/test-classes/com/android/tools" "$GEN/r" "$GEN/buildconfig"

z() { local o; o=$(unzip -q -o "$@" 2>&1) || { echo "$o" >&2; return 1; }; }
unpack() { # <aar> <classes dir>
  local d=$LIBS/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d"
  z "$1" -d "$d" -x 'jni/*' 'assets/*'
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then z "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'; fi
  done
  [ -d "$d/res" ] || return 0
  # aapt1 rejects a few aapt2-only forms: patch the copy
  find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v([3-9][0-9]|[1-9][0-9][0-9])(-.*)?$' -exec rm -rf {} +
  find "$d/res" -path '*/values*/*.xml' -exec perl -pi -e '
    s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g;
    s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g;
    s{<dimen name="([^"]*)">([-0-9.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g' {} +
  find "$d/res" -name '*.xml' -not -path '*/values*/*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
}

STAMP=$OUT/aars/.unpacked; LIST=$(ls "$OUT"/aars/main "$OUT"/aars/test)
if [ "$LIST" != "$(cat "$STAMP" 2>/dev/null)" ]; then
  rm -rf "$LIBS"
  for a in "$OUT"/aars/main/*.aar; do unpack "$a" "$OUT/classes"; done
  for a in "$OUT"/aars/test/*.aar; do if [ -f "$a" ]; then unpack "$a" "$OUT/test-classes"; fi; done
  echo "$LIST" > "$STAMP"
fi

# aapt: the app's res first (it wins), then each main library's res; R for every library package too
RES=(); PKGS=()
for a in "$OUT"/aars/main/*.aar; do
  d=$LIBS/$(basename "$a" .aar)
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && PKGS+=("$p")
done
APPRES=(); [ -d "$BASE/src/main/res" ] && APPRES=(-S "$BASE/src/main/res")
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
rm -rf "$GEN/r"; mkdir -p "$GEN/r"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${APPRES[@]}" "${RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$OUT/resources.ap_"

attr() { grep -o "$1=\"[^\"]*\"" "$MANIFEST" | head -1 | cut -d'"' -f2; }
APP=$(attr package); VC=$(attr android:versionCode); VN=$(attr android:versionName)
mkdir -p "$GEN/buildconfig/${APP//.//}"
cat > "$GEN/buildconfig/${APP//.//}/BuildConfig.java" <<JAVA
package $APP;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$APP";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = ${VC:-288};
  public static final String VERSION_NAME = "${VN:-3.2.10}";
}
JAVA

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP
PROPS
