#!/usr/bin/env bash
# Run by pom.xml's antrun step in target/, with the project folder as $1. Unpacks the AARs that
# Maven copied to aar/main and aar/test: their classes go to classes/ and test-classes/. Debian's
# aapt then packs the app's and the main AARs' resources into resources.ap_ for Robolectric, and
# writes the libraries' R classes; the app keeps its own hand-written app.belsarix.R.
set -e
base=$1
unpack() {
  for a in "$1"/*.aar; do
    d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d "$2"; done
  done
}
unpack aar/main classes
unpack aar/test test-classes
# aapt 1 reads neither <id name=".."/> nor attributes newer than its API 29 framework.
sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d' aar/main/*/res/values/values.xml
sed -E 's/ android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' "$base/src/main/AndroidManifest.xml" > AndroidManifest.xml
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/main/*/AndroidManifest.xml | sort -u | paste -sd:)
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" $(for r in aar/main/*/res; do [ ! -d "$r" ] || echo "-S $r"; done) \
  -J generated-sources/r --extra-packages "$packages" -F resources.ap_
rm generated-sources/r/app/belsarix/R.java
