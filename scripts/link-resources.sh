#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin copied the AARs to target/aar.
# Puts the AARs' classes into target/classes, links the app's resources and assets with theirs by
# Debian's aapt into target/resources.ap_ (library R classes go to target/generated-sources/aapt),
# and tells Robolectric where the manifest and that apk lie.
set -euo pipefail
target=$1
aars=$target/aar; gen=$target/generated-sources/aapt; classes=$target/classes
rm -rf "$gen" "$aars/x"; mkdir -p "$gen" "$classes" "$aars/x" "$target/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
    dir=$aars/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -n "$(find "$dir/res" -name '*.xml' 2>/dev/null | head -1)" ]; then
        # aapt v1 reads neither the <id name="x"/> shorthand nor format= on a redeclared android: attr
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
            -e '/<attr [^>]*name="android:/ s# format="[^"]*"##' {} +
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$extra" -F "$target/resources.ap_"
# The committed R.java keeps the app's ids; res/values/public.xml pins them in the apk.
rm "$gen/com/galradex/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galradex.app
PROPS
