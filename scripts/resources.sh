#!/usr/bin/env bash
# Run by the Maven build (generate-sources), from the project's root. Unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes into target/classes (both class paths),
# links their resources and src/main/res with Debian's aapt2 into target/resources.ap_ and the R
# classes, and tells Robolectric where those are.
set -euo pipefail
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar-x" "$T/res-flat" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
packages=() overlays=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f "$T/res-flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$T/res-flat/$name.zip"
    overlays+=(-R "$T/res-flat/$name.zip")
  fi
done

# androidx.core uses android:attr/lStar (API 31), which API 29's framework-res lacks: a package
# holding that one attribute, under its real id, is linked beside it.
if [ ! -f "$T/lstar.apk" ]; then
  mkdir -p "$T/lstar/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
  echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' > "$T/lstar/res/values/public.xml"
  aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
fi

rm -f "$T/res-flat/app.zip"
aapt2 compile --dir src/main/res -o "$T/res-flat/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" -I "$T/lstar.apk" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --extra-packages "$extra" --auto-add-overlay "${overlays[@]}" -R "$T/res-flat/app.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.mivorix.mushaf.mushafapplication
EOF
