#!/bin/bash
# Links the app's resources with those of the AndroidX AARs into one resource table (aapt),
# generates R for every package the code names, puts the AARs' classes on the class path and
# tells Robolectric where the linked resources are.
set -e
base=$1
target=$2
gen=$target/generated-sources/r
res=$target/aar-res
mkdir -p "$gen" "$res" "$target/aar" "$target/classes" "$target/test-classes/com/android/tools"
for file in "$target"/aars/*.aar; do
    name=$(basename "$file" .aar)
    [ -d "$target/aar/$name" ] || unzip -qo "$file" -d "$target/aar/$name"
done
sources=()
packages=(com.exatools.soundmeter)
for dir in "$target"/aar/*/; do
    name=$(basename "$dir")
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        rm -rf "${res:?}/$name"
        cp -r "$dir/res" "$res/$name"
        # Debian's aapt does not know the <id name="..."/> shorthand.
        find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        sources+=(-S "$res/$name")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${sources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$target/app.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.rennenia.soundmeter
PROPS
