#!/usr/bin/env bash
# Run in target/ by Maven: unzips the classes of each AAR that copy-dependencies put in aar/ into classes/,
# and has Debian's aapt generate their R classes from their res/ folders, compiled into classes/ too.
set -euo pipefail
rm -rf unpacked r-src && mkdir -p unpacked r-src classes
res=() packages=()
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
# Debian's framework-res (API 29) knows neither the <id> tag nor android:lStar; the app attr android_lStar
# keeps the R.styleable field names that androidx.core expects.
find unpacked -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' -e 's/"android:lStar"/"android_lStar" format="float"/g' {} +
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="aars.r"/>' > AndroidManifest.xml
aapt package -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M AndroidManifest.xml \
  -J r-src "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d classes $(find r-src -name '*.java')
