#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by pom.xml in generate-sources):
# the R classes and the resource APK that Robolectric reads, made by Debian's aapt, the classes
# of the AARs that maven-dependency-plugin copied, and Robolectric's test_config.properties.
set -euo pipefail
target=${1:?target folder}
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    -I "$fw" --extra-packages com.zalratec.ycanbookreader:com.selvirex -F "$target/resources.ap_"
for aar in "$target"/aar/*.aar; do
    # androidx.test:monitor comes with Robolectric and belongs to the tests alone.
    case "$(basename "$aar")" in monitor-*) dest="$target/test-classes" ;; *) dest="$target/classes" ;; esac
    unzip -p "$aar" classes.jar > "$aar.jar"
    (cd "$dest" && jar xf "$aar.jar" && rm -rf META-INF)
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=dravonix.com.ycanreaderfilemanage
PROPS
