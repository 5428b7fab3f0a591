#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied, puts their
# classes on the class paths, and runs Debian's aapt to make R and the resources apk for Robolectric.
set -euo pipefail
t=target
rm -rf "$t/aar"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()
for scope in main test; do
    classes="$t/classes"
    [ "$scope" = main ] || classes="$t/test-classes"
    for f in "$t/aars/$scope"/*.aar; do
        [ -e "$f" ] || continue
        d="$t/aar/$scope/$(basename "$f" .aar)"
        mkdir -p "$d"
        unzip -qo "$f" -d "$d"
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qo "$j" -d "$classes"
        done
        [ "$scope" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        # androidx core and coordinatorlayout repeat the support 28 resources, which aapt refuses
        case "$f" in *androidx.core.core-*|*androidx.coordinatorlayout*) continue ;; esac
        [ -d "$d/res" ] && res+=(-S "$d/res")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.nk.Oglyeyes
PROPS
