#!/bin/bash
# Unpacks the AAR dependencies into target/classes and compiles the resources with Debian's aapt,
# which writes R for the manifest package and for each package the code imports R from.
set -e
T=target; A=$T/aar
mkdir -p $T/classes $T/aar-classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -q -o ../$(basename $f) classes.jar 'res/*' 'libs/*.jar' 2>/dev/null || true)
  for c in classes aar-classes; do [ -f $d/classes.jar ] && (cd $T/$c && unzip -q -o ../../$d/classes.jar -x "META-INF/*" || true); done
  for j in $d/libs/*.jar; do for c in classes aar-classes; do [ -f "$j" ] && (cd $T/$c && unzip -q -o ../../$j -x "META-INF/*"); done; done
  [ -d $d/res ] && RES+=(-S $d/res)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.obdera.chinaacc.ebook:com.obdera:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:de.hdodenhof.circleimageview \
  -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
