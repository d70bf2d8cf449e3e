#!/usr/bin/env bash
# Unzips the AARs that maven-dependency-plugin copied to target/aar, puts their classes.jar on the
# class path (target/classes; androidx.test's on the test class path), makes every R class with
# Debian's aapt and writes the test_config.properties through which Robolectric finds the resources.
set -euo pipefail
framework="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$root/target"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$name" in
      androidx.test*) classes="$target/test-classes" ;;
      *) classes="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
      unzip -qqo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    fi
    touch "$dir"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
  --extra-packages "$extra" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.lorraren
PROPS
