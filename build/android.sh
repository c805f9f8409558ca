#!/bin/bash
# Run by Maven in generate-sources: puts the copied AARs' classes on the class paths, compiles the
# app's resources with aapt together with the libraries' ones, compiles the libraries' R classes
# and tells Robolectric where the binary resources are.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in $T/libs/$kind/*; do
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -d $out
        done
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
        if [ -d "$d/res" ]; then
          # aapt1 reads neither <id name=".."/> nor attributes newer than its framework-res.
          grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/'
          grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d'
          res+=(-S "$d/res")
        fi ;;
    esac
  done
done
# framework-res is API 29, which lacks android:dataExtractionRules (API 31): aapt gets a copy without it.
sed '/dataExtractionRules/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $T/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I $FW -F $T/resources.ap_ -J $T/gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own hand-written R class; res/values/public.xml pins its ids.
rm -f $T/gen/com/ralvivan/ai/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralvivan.ai
PROPS
