#!/bin/sh
# Android build step, run by Maven in generate-sources (there is no Android SDK or Gradle here):
# puts the classes of the androidx AARs on the class paths, makes R.java and the resource table
# with Debian's aapt, and writes the config Robolectric reads to find them.
set -e
cd "$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null 2>&1 || ! command -v unzip >/dev/null 2>&1 || [ ! -f $FRAMEWORK ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
RES=""
PACKAGES=""
for scope in compile runtime test; do
    [ -d $T/aars/$scope ] || continue
    dest=$T/classes
    [ $scope = test ] && dest=$T/test-classes
    for aar in $T/aars/$scope/*.aar; do
        dir=$T/aar/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $dest
        [ $scope = test ] && continue
        if [ -d "$dir/res" ]; then
            # aapt v1 does not know the aapt2 form <id name="x"/> in values files
            find "$dir/res" -path '*values*' -name '*.xml' \
                -exec sed -i 's/<id name="\([^"]*\)"\([^/]*\)\/>/<item type="id" name="\1"\2\/>/g' {} +
            RES="$RES -S $dir/res"
        fi
        if [ -s "$dir/R.txt" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
            PACKAGES="$PACKAGES${PACKAGES:+:}$pkg"
        fi
    done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PACKAGES"

base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$T/resources.ap_
android_custom_package=com.melvaren.print
EOF
