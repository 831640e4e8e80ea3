#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks every AAR that Maven copied to target/aar and puts its classes on
# the class path (target/classes), then runs Debian's aapt once over the app's res/ and every AAR's res/ to write R.java for
# the app and for each AAR's package, and the resources.ap_
# that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
base=$1
target=$2
app_package=com.ixvoro.weather.forecast.network.new_.free.meteo.previsions
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen"
res_args=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
    dir=${file%.aar}
    if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
        rm -rf "$dir" && unzip -qo "$file" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$target/classes/META-INF"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
    -I "$framework" --custom-package "$app_package" --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"
