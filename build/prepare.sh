#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class paths, runs Debian's
# aapt over the app's resources and every AAR's resources, and writes the R classes and Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
APP=com.weldelix.freenewplaylistmanager
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aars $T/generated-sources/r $T/android

unpack() { # $1 = aar folder, $2 = class output
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      # aapt v1 can't read three aapt2 idioms: fix them in the unpacked copy only
      if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#"@id/#"@+id/#g'
        [ ! -d "$dir/res/values" ] || find "$dir/res/values" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g'
      fi
    fi
    if [ ! -e "$dir/.extracted-$(basename $2)" ]; then
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }
      done
      touch "$dir/.extracted-$(basename $2)"
    fi
  done
}
unpack $T/aar/main $T/classes
for aar in $T/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$T/aar/main/$(basename "$aar")" ] || { mkdir -p $T/aar/testonly; cp -u "$aar" $T/aar/testonly/; }
done
unpack $T/aar/testonly $T/test-classes

# aapt over the app's res plus every library res
RES=(-S src/main/res)
LIBPKGS=()
for dir in $T/aars/*/; do
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP" ] && LIBPKGS+=("$pkg")
  fi
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -I $FRAMEWORK \
  -J $T/generated-sources/r -F $T/android/resources.ap_ > $T/android/aapt.log 2>&1 || { cat $T/android/aapt.log; exit 1; }

# Library code reads its own <package>.R: subclasses of the app's R inner classes give it the same fields
RJ=$T/generated-sources/r/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$RJ"
INNER=$(sed -n 's/^    public static class \([a-z_]*\) {/\1/p' "$RJ")
for pkg in $(printf '%s\n' "${LIBPKGS[@]}" | sort -u); do
  d=$T/generated-sources/r/${pkg//.//}
  mkdir -p "$d"
  { echo "package $pkg;"; echo "public final class R {"
    for c in $INNER; do echo "  public static class $c extends $APP.R.$c {}"; done
    echo "}"; } > "$d/R.java"
done

# Robolectric's binary resource mode
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=$APP
PROPS
