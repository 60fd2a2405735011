#!/bin/sh
# Builds the app and runs Maven with the given goals (default: verify, which runs the tests).
# Maven puts no AAR on a classpath, so this first copies the AARs of aars/pom.xml, joins their classes
# into one jar for pom.xml, and has Debian's aapt make the R classes and the resource APK that
# Robolectric reads.
set -e
cd "$(dirname "$0")"
out="$PWD/target/android"
rm -rf "$out"
mkdir -p "$out/classes" "$out/res" "$out/gen" "$out/config/com/android/tools"
mvn -B -q -f aars/pom.xml dependency:copy-dependencies -DoutputDirectory="$out/libs"

resources="-S src/main/res"
packages=""
for lib in "$out"/libs/*; do
  name=$(basename "$lib" | sed 's/\.[a-z]*$//')
  case "$lib" in
    *.jar) unzip -q -o "$lib" -d "$out/classes" ;;
    *.aar)
      unzip -q -o "$lib" classes.jar -d "$out/$name"
      unzip -q -o "$out/$name/classes.jar" -d "$out/classes"
      # Places' resources need the libraries that its pom brings and this app leaves out.
      case "$name" in places-*) continue ;; esac
      if unzip -l "$lib" 'res/*' > /dev/null 2>&1; then
        unzip -q -o "$lib" 'res/*' -d "$out/res/$name"
        # aapt takes an id only in the form <item type="id" .../>.
        find "$out/res/$name" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        resources="$resources -S $out/res/$name/res"
      fi
      if [ -n "$(unzip -p "$lib" R.txt 2>/dev/null)" ]; then
        package=$(unzip -p "$lib" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
        packages="$packages${packages:+:}$package"
      fi ;;
  esac
done
rm -rf "$out/classes/META-INF"
(cd "$out/classes" && jar cf "$out/libs.jar" .)

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml $resources \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$out/gen" -F "$out/app.ap_"
cat > "$out/config/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$out/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calvonix.tours
PROPERTIES

if [ $# -eq 0 ]; then set -- verify; fi
mvn -B "$@"
