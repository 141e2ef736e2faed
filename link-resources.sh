#!/usr/bin/env bash
# Unpacks the support library's AARs into the class folder and links the app's resources with aapt:
# R classes for the app and each AAR that has resources, and the resource package (with the assets) Robolectric loads.
set -e
cd "$(dirname "$0")"
out=${1:-target}
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
S=""; P=""
for a in "$out"/aar/*.aar; do
	d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
	unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' || [ $? = 11 ]
	if [ -d "$d/res" ]; then
		S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S --extra-packages "${P#:}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.syvovia.jeonsomi\n' \
	"$(realpath "$out")/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
	> "$out/test-classes/com/android/tools/test_config.properties"
