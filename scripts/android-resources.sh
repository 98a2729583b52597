#!/usr/bin/env bash
# Wires the AAR dependencies into a Maven build with Debian's aapt (no Android SDK, no Gradle):
# unpacks each AAR's classes into target/classes, links all resources into target/resources.ap_,
# compiles R for the app and every library, and writes Robolectric's test_config.properties.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/r" "$T/jar-assets"
mkdir -p "$T/aars" "$T/r" "$T/jar-assets" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
while read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  dir="$T/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Syntax that aapt 1 rejects, rewritten to what it takes.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done < <(tr ":" "\n" < "$T/aars.txt")

while read -r jar || [ -n "$jar" ]; do
  [ -n "$jar" ] && unzip -qo "$jar" 'assets/*' -d "$T/jar-assets"
done < <(tr ":" "\n" < "$T/asset-jars.txt")
rm -rf "$T/classes/META-INF"

extra=$(IFS=:; echo "com.lapism.searchview:${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package prisavel.net.mapsv3_java \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res -S stubs/res "${res_args[@]}" \
  -A src/main/assets -A "$T/jar-assets/assets" \
  --extra-packages "$extra" -J "$T/r" -F "$T/resources.ap_"

# R sources are large; without their comments javac takes a few seconds.
find "$T/r" -name R.java -exec sed -i -e '/^\s*\/\*\*/,/\*\//d' -e '/^\s*\/\//d' {} +
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=prisavel.net.mapsv3_java
PROPS
