#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs Maven resolved (their classes onto
# the class paths, their resources beside the app's), runs Debian's aapt once to make R for the app
# and every library, and tells Robolectric where the linked resources and manifest are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
read_list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }

stamp_now=$( (cat "$T/aars-all.txt"; find src/main/res src/main/assets src/main/AndroidManifest.xml "$0" -type f -print0 | sort -z | xargs -0 sha1sum) | sha1sum)
if [ -f "$T/android.stamp" ] && [ "$(cat "$T/android.stamp")" = "$stamp_now" ] \
   && [ -f "$T/test-classes/com/android/tools/test_config.properties" ] && [ -d "$T/classes/androidx" ]; then
  exit 0
fi

rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt"
main_aars=$(read_list "$T/aars-main.txt")
res_args=(-S src/main/res)
asset_args=(-A src/main/assets)
packages=()
for aar in $(read_list "$T/aars-all.txt"); do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/test-classes"
  grep -qxF "$aar" <<<"$main_aars" && dest="$T/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#\(<attr name="android:[^"]*"\)[[:space:]]*format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]*name="android:#<attr name="android:#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${res_args[@]}" "${asset_args[@]}" -J "$T/generated-sources/aapt" \
  --extra-packages "$extra" -F "$T/app-res.apk"
# aapt's javadoc makes each R.java some megabytes; drop it.
find "$T/generated-sources/aapt" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$T/app-res.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teltalin.forandroid
EOF
echo "$stamp_now" > "$T/android.stamp"
