#!/usr/bin/env bash
# The Android build steps Maven has no plugin for, run by pom.xml before compiling:
# unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, res for aapt),
# takes flv.js from the npm registry as the asset `flvjs`, has Debian's aapt write R.java and the
# resource package, and points Robolectric at that package.
set -euo pipefail
target=$1
apk=$target/bilibilidownloadtransfer.apk
mkdir -p "$target/classes" "$target/assets" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

if [ ! -s "$target/assets/flvjs" ]; then
  npm pack flv.js@1.6.2 --silent --pack-destination "$target" > /dev/null
  tar -xzf "$target/flv.js-1.6.2.tgz" -O package/dist/flv.min.js > "$target/assets/flvjs"
fi

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -A "$target/assets" -J "$target/generated-sources/r" -F "$apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.zalmeren.bilibilidownloadtransfer
PROPS
