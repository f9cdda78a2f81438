#!/usr/bin/env bash
# Android build steps that Maven has no plugin for (run by exec-maven-plugin in generate-sources).
#  1. classes.jar (+ libs/*.jar) of every unpacked AAR -> target/classes (compile scope) or target/test-classes (test scope)
#  2. merged manifest = app manifest + <application> children of test-scope AAR manifests (ui-test-manifest's ComponentActivity)
#  3. Debian aapt: R.java for the app and every AAR package (--extra-packages) + binary resource apk (resources.ap_)
#  4. target/test-classes/com/android/tools/test_config.properties telling Robolectric where manifest + apk are
# usage: android-res.sh <basedir> <builddir> <framework-res.apk, or a dir holding AndroidManifest.xml + resources.arsc>
set -euo pipefail
base=$1; build=$2; fw=$3
appManifest=$base/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
aar=$build/aar; out=$build/android; gen=$build/generated-sources/r
mkdir -p "$out" "$gen" "$build/classes" "$build/test-classes/com/android/tools"
if [ -d "$fw" ]; then  # aapt -I wants an apk: zip the unpacked table (stored, no compression)
  apk=$out/framework-res.apk
  [ "$apk" -nt "$fw/resources.arsc" ] || { rm -f "$apk"; (cd "$fw" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" -c -0 -M -f "$apk" AndroidManifest.xml resources.arsc); }
  fw=$apk
fi
[ -f "$fw" ] || { echo "$fw missing" >&2; exit 1; }

# 1. unzip each AAR (target/aar/<scope>/<g>.<a>-<v>.aar -> target/aar/<scope>/<g>.<a>-<v>/), classes to the output dirs
stamp=$out/.classes.stamp
if [ ! -f "$stamp" ] || [ "$base/pom.xml" -nt "$stamp" ]; then
  for scope in compile runtime test; do
    [ -d "$aar/$scope" ] || continue
    dest=$build/classes; [ "$scope" = test ] && dest=$build/test-classes
    for f in "$aar/$scope"/*.aar; do
      d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
      # aapt (v1) does not know the <id name=".."/> shorthand that AGP writes into AAR values.xml
      [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # Debian's framework-res.apk is API 29: drop the libraries' values for API 30+ (their base values stay), the
      # few newer framework attributes that other resources set (the platform ignores unknown ones anyway), and
      # turn the app-widget corner radius dimensions of API 31 into 16dp
      newer='android:(lStar|clipToOutline|windowSplashScreen[A-Za-z]*)'
      [ -d "$d/res" ] && find "$d/res" -mindepth 1 -maxdepth 1 -type d -regex '.*/values\(-[a-z]+\)?-v3[0-9]' -exec rm -rf {} +
      [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec perl -0pi -e "s#<item name=\"$newer\">.*?</item>##gs; s#<attr name=\"$newer\"\\s*/>##g; s# $newer=\"[^\"]*\"##g; s#\@android:dimen/system_app_widget_[a-z_]*radius#16dp#g" {} +
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$dest"
      done
    done
  done
  touch "$stamp"
fi

# 2. manifest used by aapt and Robolectric
merged=$out/AndroidManifest.xml
extra=$(for m in $(find "$aar/test" -mindepth 2 -maxdepth 2 -name AndroidManifest.xml 2>/dev/null | sort); do
  awk '/<application[^>]*\/>/ {next} /<application/ {inapp=1; sub(/.*<application[^>]*>/, ""); } inapp && /<\/application>/ {sub(/<\/application>.*/, ""); print; inapp=0; next} inapp {print}' "$m"
done)
awk -v extra="$extra" '/<\/application>/ && !done { print extra; done=1 } { print }' "$appManifest" > "$merged"

# 3. aapt: one resource table for app + all libraries, R classes for every package
resArgs=(-S "$base/src/main/res")
pkgs=()
appPkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$appManifest" | head -1)
while read -r dir; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resArgs+=(-S "$dir/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$appPkg" ] && pkgs+=("$p")
done < <(find "$aar" -mindepth 3 -maxdepth 3 -name AndroidManifest.xml -printf '%h\n' | sort)
extraPkgs=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$merged" "${resArgs[@]}" -I "$fw" \
  -J "$gen" --extra-packages "$extraPkgs" \
  -F "$out/resources.ap_"

# 4. Robolectric's build-system API config
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$merged
android_resource_apk=$out/resources.ap_
android_custom_package=$appPkg
PROPS
echo "android-res: $(find "$gen" -name R.java | wc -l) R.java files, $((${#resArgs[@]}/2)) res dirs, apk $(stat -c %s "$out/resources.ap_") bytes"
