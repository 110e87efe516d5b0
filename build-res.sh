#!/usr/bin/env bash
# Unpacks the AAR dependencies, makes R and the resource package with Debian's aapt,
# and writes Robolectric's test_config.properties. Called by Maven (pom.xml) with target/.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-x" "$gen"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name="$(basename "$aar" .aar)"
  dir="$target/aar-x/$name"
  into="$target/classes"
  case "$name" in androidx.test*) into="$target/test-classes" ;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$into" -x 'META-INF/*'
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # androidx.core repeats support-compat's resources with other attribute formats: only its ids
    # and its one new attribute are taken, and its R is made from those and support-compat's.
    case "$name" in
      androidx.core.core-*)
        mkdir -p "$dir/res-ids/values"
        { echo '<resources>'; grep -E 'type="id"|name="nestedScrollViewStyle"' "$dir/res/values/values.xml"; echo '</resources>'; } > "$dir/res-ids/values/values.xml"
        res_args+=(-S "$dir/res-ids") ;;
      *) res_args+=(-S "$dir/res") ;;
    esac
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra="$(IFS=:; echo "${packages[*]:-}")"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --custom-package com.raltetra.bible \
  ${extra:+--extra-packages "$extra"} \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.raltetra.bible
PROPS
