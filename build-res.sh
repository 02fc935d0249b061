#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar. Puts each AAR's classes
# on the class path (target/classes; androidx.test's on the test one), fetches PeerJS into the
# assets, packs the app's res and assets with the AARs' res by Debian's aapt into target/app.apk
# for Robolectric, and compiles the androidx library R classes that aapt makes with it.
set -euo pipefail
t=target
rm -rf "$t/aar-res" "$t/gen"
mkdir -p "$t/aar-res" "$t/gen" "$t/classes" "$t/test-classes" "$t/assets"
cp -r src/main/assets/. "$t/assets/"
if [ ! -f "$t/assets/vendor/peerjs.min.js" ]; then
  (cd "$t" && npm pack -q peerjs@1.5.5 >/dev/null && tar -xzf peerjs-1.5.5.tgz package/dist/peerjs.min.js)
  mkdir -p "$t/assets/vendor" && mv "$t/package/dist/peerjs.min.js" "$t/assets/vendor/"
fi
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d="$t/aar-res/$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$d" || [ $? = 11 ]
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  if [[ $pkg == androidx.test.* ]]; then
    unzip -qo "$d/classes.jar" -d "$t/test-classes"
  else
    unzip -qo "$d/classes.jar" -d "$t/classes"
    # aapt v1 reads neither <id name=".."/> nor android:lStar (API 31; framework-res here is 29).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -A "$t/assets" -F "$t/app.apk" -m -J "$t/gen" --custom-package "${pkgs[0]}" --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
