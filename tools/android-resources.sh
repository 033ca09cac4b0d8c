#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR that copy-dependencies left in target/aars,
# puts its classes into target/classes, and runs Debian's aapt over the app's and the AARs'
# resources to make R.java (target/generated-sources/r) and the resource apk Robolectric reads.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/tmp" "$t/test-classes/com/android/tools"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
	d="$t/aar/$(basename "$a" .aar)"
	unzip -qo "$a" -d "$d"
	for j in "$d/classes.jar" "$d"/libs/*.jar; do
		[ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
	done
	[ -d "$d/res" ] && res+=(-S "$d/res")
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	-A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
# aapt writes a Manifest.java for the declared <permission>; the source holds ru.prinenia.Manifest.
find "$t/generated-sources/r" -name Manifest.java -delete
base=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=ru.prinenia
PROPS
