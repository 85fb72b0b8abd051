#!/usr/bin/env bash
# Build step run by pom.xml before javac: unpacks the classes of the AARs that Maven copied to
# target/aar into target/classes, and makes R.java and the resource APK (target/resources.ap_,
# read by Robolectric) with Debian's aapt from the app's and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")"
libraries=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        libraries+=(-S "$dir/res")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${libraries[@]}" -A src/main/assets \
    --extra-packages android.support.v7.cardview:android.support.compat:android.support.coreutils:com.liulishuo.filedownloader \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
