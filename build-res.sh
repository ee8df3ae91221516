#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes beside the app's and makes R for the app
# and every library with aapt (androidx ones get R from the support libraries' resources).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=(-S ../src/main/res)
pkgs=()
for file in aars/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
    [ -f "$aar/classes.jar" ] && (cd classes && jar xf "../$aar/classes.jar")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
    pkgs+=("$pkg")
    # The androidx libraries that Play services pulls in repeat the support libraries' resources.
    [ -d "$aar/res" ] && [[ $pkg != androidx.* ]] && res+=(-S "$aar/res")
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
