#!/usr/bin/env bash
# The Android part of the Maven build (phase generate-sources), run by exec-maven-plugin:
# links src/main/res and the AARs' res/ with Debian's aapt into R classes and a resource apk,
# tells Robolectric where they are, puts the AARs' classes on the class paths and lays the
# folder for java.library.path.
# Arguments: target folder, framework-res.apk, the OpenCV JNI library, the JDK.
set -euo pipefail
target=$1
framework=$2
opencv_jni=$3
jdk=$4
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar

for file in "$aar"/*.aar; do
    rm -rf "${file%.aar}"
    unzip -qo "$file" -d "${file%.aar}"
done

# aapt v1 does not know aapt2's <id name="x"/> tag in values files.
grep -rlZ '<id name=' "$aar"/*/res 2>/dev/null |
    xargs -0 -r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g'

# androidx.lifecycle.runtime keeps the R class of src/main/java.
res=(-S "$base/src/main/res")
packages=com.ixvetro.dropometer:com.ixvetro.libdropometer
for dir in "$aar"/*/; do
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$package" = androidx.lifecycle.runtime ] || packages=$packages:$package
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ixvetro.dropometer.pendant
PROPERTIES

# The AARs' classes: those Robolectric brings for the tests only, the others for the app.
for jar in "$aar"/*/classes.jar; do
    case $jar in
        "$aar"/monitor/* | "$aar"/espresso-idling-resource/*) out=$target/test-classes ;;
        *) out=$target/classes ;;
    esac
    mkdir -p "$out"
    unzip -qo "$jar" '*.class' -d "$out"
done

# ImageAnalyzer loads OpenCV as opencv_java3 first.
mkdir -p "$target/native"
ln -sf "$opencv_jni" "$target/native/libopencv_java3.so"

# The project's own native libraries: src/main/cpp/NAME.c becomes libNAME.so.
for source in "$base"/src/main/cpp/*.c; do
    [ -e "$source" ] || continue
    name=$(basename "$source" .c)
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$name.so" "$source" -lm
done
