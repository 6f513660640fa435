#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after it copies the AARs to target/aar: puts each AAR's classes
# into target/classes, then has Debian's aapt build R (com.moni.dihua.jiqi.R and each library's R)
# and the resource package target/resources.ap_ that Robolectric reads; compiles the R classes
# into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$d" && mkdir -p "$d"
  unzip -qq -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d $t/classes
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 wants <item type="id"> for ids, and no format on attributes of the android namespace.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g; s/<attr (name="android:[^"]*") format="[^"]*"/<attr \1/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
javac --release 17 -encoding UTF-8 -d $t/classes $(find $t/r -name R.java)
