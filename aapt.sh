#!/usr/bin/env bash
# Unpacks each AAR given, puts its classes into target/classes, and compiles the app's resources
# and theirs with Debian's aapt into final R classes (target/r) and target/client.ap_.
set -e
mkdir -p target/classes target/r target/aar
res=() packages=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt 10 takes no <id> tag in values files; <item type="id"> means the same
        sed -i 's/<id /<item type="id" /g' "$dir"/res/values*/*.xml 2>/dev/null || true
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J target/r -F target/client.ap_ --extra-packages "$extra"
