#!/usr/bin/env bash
# Fetches the AndroidX/Compose/Media3 libraries (android-libs/pom.xml), unpacks their AARs into one
# class jar (target/android/androidx.jar), links the app's and the libraries' resources with Debian's
# aapt into target/android/resources.ap_ (plus the libraries' R classes), and writes the
# test_config.properties through which Robolectric loads that apk. Run from the project's root.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
framework=/usr/share/android-framework-res/framework-res.apk
mvn -q -B -f android-libs/pom.xml package
rm -rf "$out"; mkdir -p "$out/classes" "$out/res" "$out/gen" "$out/test-config" "$out/tmp"
packages=()
for dep in android-libs/target/deps/androidx.*; do
  name=$(basename "$dep"); name=${name%.*}
  case "$dep" in
    *.jar) (cd "$out/classes" && unzip -qo "../../../$dep") ;;
    *.aar)
      tmp="$out/tmp/$name"; mkdir -p "$tmp"; unzip -qo "$dep" -d "$tmp"
      for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out/classes" && unzip -qo "$OLDPWD/$jar")
      done
      if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        cp -r "$tmp/res" "$out/res/$name"
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
      fi ;;
  esac
done
# aapt 1 knows neither <id name="x"/> (same as <item type="id" name="x"/>) nor android:lStar (API 31,
# absent from the Android 10 framework it links against).
find "$out/res" -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#[[:space:]]android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"[^>]*/>##g'
res_args=(-S src/main/res)
for dir in "$out"/res/*; do res_args+=(-S "$dir"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/gen" -F "$out/resources.ap_"
# The app's own R.java lives in src/main/java with the ids public.xml pins; the libraries' R classes
# are compiled into the class jar.
rm -f "$out/gen/com/pelnotra/local/R.java"
find "$out/gen" -name R.java > "$out/tmp/r-sources"
javac -nowarn -d "$out/classes" @"$out/tmp/r-sources"
rm -f "$out/classes/META-INF/MANIFEST.MF" "$out/classes/module-info.class"
(cd "$out/classes" && jar cf ../androidx.jar .)
root=$(pwd)
mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$out/resources.ap_
android_custom_package=com.pelnotra.local
PROPS
rm -rf "$out/tmp" "$out/res"
echo "prepared $out"
