#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars and links the app's resources with Debian's aapt.
# Classes of the app's AARs go to target/classes, those of test-only AARs to target/test-classes;
# the library R classes go to target/generated-sources/r, the app keeps its committed R.java.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes
res=() pkgs=()
for a in $t/aars/main/*.aar $t/aars/test/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  [ -d "$d" ] && continue
  unzip -qo "$a" -d "$d"
  case "$a" in */main/*) out=$t/classes;; *) out=$t/test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ "$out" = $t/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> and a format on attrs of the android namespace
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
rm $t/generated-sources/r/fun/bralania/app/R.java
