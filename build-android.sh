#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for; the pom runs this in generate-sources,
# after dependency:copy-dependencies has put the AARs under target/aars/{main,test}.
# - unpacks each AAR: its classes.jar into target/classes (main) or target/test-classes (test),
#   its res folder and package into the aapt call;
# - makes the asset android.jar, the classes that user code compiles against, from the
#   android/ classes of the android-all jar given as $1;
# - compiles the resources with Debian's aapt into R (target/generated-sources/r) and
#   target/resources.ap_, and tells Robolectric where the app's manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
res=(-S src/main/res)
packages=()

unpack() { # <AARs in repository layout> <where their classes go>
    local aar rel dir
    for aar in $(find "$1" -name '*.aar' | sort); do
        rel=${aar#"$1"/}
        dir=$t/aar/${rel//\//_}
        mkdir -p "$dir" "$2"
        unzip -qo "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done
}
unpack $t/aars/main $t/classes
unpack $t/aars/test $t/test-classes

if [ ! -f $t/assets/android.jar ]; then
    mkdir -p $t/assets
    zip -q -U "$1" 'android/*' --out $t/assets/android.jar
fi

mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A $t/assets -0 jar -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"

mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=coding.yu.javacompiler
EOF
