#!/bin/bash
# Called by the build (antrun, in target/) with every AAR: unpacks their classes into classes/
# and makes R for the app and the libraries with Debian's aapt.
set -e
rm -rf aar gen && mkdir -p aar gen classes
res=""
for f in "$@"; do
    d=aar/$(basename "$(dirname "$(dirname "$(dirname "$f")")")")-$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'; done
    [ -d "$d/res" ] && res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.v7.recyclerview:com.afollestad.materialdialogs:me.zhanghai.android.materialprogressbar
javac -nowarn -d classes $(find gen -name R.java)
