#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar-main
# and target/aar-test, puts their classes on the class path, and runs Debian's aapt over the app's
# resources and the libraries' ones. It writes com.pritelin.R and each library's R class to
# target/generated-sources/r and the resources apk that Robolectric loads to target/app-resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars generated-sources/r
mkdir -p aars generated-sources/r classes test-classes
res_args=()
packages=()
for aar in aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aars/$name
    unzip -qo "$aar" -d "$dir"
    out=test-classes
    [ -f "aar-main/$name.aar" ] && out=classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # Only the app's own libraries bring resources; preference's need AppCompat, and it is used
    # for PreferenceDataStore alone.
    if [ "$out" = classes ] && [ -d "$dir/res" ] && [[ "$name" != preference-* ]]; then
        # aapt 1 knows neither <id name=".."/> nor the framework attribute android:lStar.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J generated-sources/r -F app-resources.ap_
