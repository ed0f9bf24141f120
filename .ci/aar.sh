#!/bin/sh
# Build step (called by maven-antrun-plugin with every AAR dependency): unpacks each AAR,
# puts its classes into target/classes, and makes R (the app's and the AARs') with Debian's aapt.
set -e
mkdir -p target/aar target/classes target/r
res=""
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    [ -d "$dir/res" ] && res="$res -S $dir/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat
javac -nowarn -source 8 -target 8 -d target/classes $(find target/r -name R.java)
