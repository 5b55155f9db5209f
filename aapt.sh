#!/usr/bin/env bash
# Unpacks the AARs given; aapt compiles their resources and the app's into R classes and client.ap_.
set -e
mkdir -p target/aar target/r
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    # aapt 10 takes no <id> tag in values files; <item type="id"> means the same
    [ ! -d "$dir/res" ] || { find "$dir/res" -path "*values*" -name "*.xml" -exec sed -i "s/<id /<item type=\"id\" /g" {} +; res+=" -S $dir/res"; }
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $res -J target/r -F target/client.ap_ --extra-packages "${packages#:}"
