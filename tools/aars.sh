#!/bin/bash
# Unpacks the AARs Maven copied into target/aars (and target/test-aars), puts their classes on the
# class paths and links the app's and the AARs' resources with Debian's aapt (v1) into R and resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/test-aar $t/classes $t/test-classes $t/generated-sources/r $t/aapt
unpack() { # aar file, classes dir, unpack dir
  local d=$3/$(basename "$1" .aar)
  rm -rf "$d"; unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  return 0
}
# each step runs again only when its inputs changed since it last ran
newer() { [ ! -f "$1" ] || [ -n "$(find "${@:2}" -newer "$1" 2>/dev/null | head -1)" ]; }
if newer $t/aar/.stamp pom.xml tools/aars.sh; then
  for a in $t/aars/*.aar; do unpack "$a" $t/classes $t/aar; done
  for a in $t/test-aars/*.aar; do unpack "$a" $t/test-classes $t/test-aar; done
  touch $t/aar/.stamp
fi
newer $t/aapt/.stamp $t/aar/.stamp src/main/res src/main/assets src/main/AndroidManifest.xml || exit 0
# aapt v1 rejects three forms that newer AAR resources use
find $t/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
find $t/aar -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
# resource dirs, dependents first; packages of every AAR with resources for --extra-packages
res=(-S src/main/res) pkgs=com.obririo.tinychat
for d in $t/aar/material-[0-9]* $t/aar/preference-[0-9]* $t/aar/appcompat-[0-9]* $(ls -d $t/aar/*/); do
  d=${d%/}
  [[ " ${res[*]} " == *" $d/res "* ]] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs=$pkgs:$p
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $([ -d src/main/assets ] && echo -A src/main/assets) "${res[@]}" \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/aapt/resources.ap_
touch $t/aapt/.stamp
