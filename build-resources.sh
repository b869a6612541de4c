#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar into the class folders,
# builds R and the resource apk with aapt, and tells Robolectric where they are.
set -e
cd target
res= packages=
for scope in compile runtime test; do
    classes=classes; [ $scope = test ] && classes=test-classes
    mkdir -p $classes
    for aar in $(ls aar/$scope/*.aar 2>/dev/null); do
        dir=aar/unpacked/$(basename $aar .aar)
        mkdir -p $dir && unzip -qo $aar -d $dir
        [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d $classes
        [ $scope = test ] && continue
        [ -d $dir/res ] && res="$res -S $dir/res"
        [ -s $dir/R.txt ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
    done
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -J generated-sources/r -F resources.apk
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.apk
android_merged_manifest=$(dirname $PWD)/src/main/AndroidManifest.xml
android_custom_package=com.example.showmap
END
