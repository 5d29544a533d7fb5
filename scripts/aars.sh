#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars: their classes go into
# target/classes, their resources into one table built by Debian's aapt, which also writes the R
# classes (target/gen) and target/resources.ap_ for Robolectric.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes"
res=()
pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # androidx.recyclerview's R is the project's own (src/main/java/androidx/recyclerview).
    [ "$pkg" != androidx.recyclerview ] && pkgs+=("$pkg")
  fi
done
aapt package -f -m -J "$T/gen" -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
