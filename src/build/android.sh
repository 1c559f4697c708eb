#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), cwd = project basedir, after the AARs were copied
# (copy-dependencies) to target/aar/main/*.aar and target/aar/test/*.aar.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# explode each AAR (copied by maven-dependency-plugin) into a folder of the same name
for a in "$T"/aar/*/*.aar; do mkdir -p "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"; done

# aapt v1 cannot parse two aapt2-era constructs found in AAR res/values: normalize them
#   <id name="x"/>                       -> <item type="id" name="x"/>
#   <attr format="..." name="android:x"/> -> <attr name="android:x"/>   (re-declared framework attr)
find "$T"/aar/main -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
  's#<id\s+name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr\s+format="[^"]*"\s+name="(android:[^"]+)"#<attr name="$1"#g; s#<attr\s+name="(android:[^"]+)"\s+format="[^"]*"#<attr name="$1"#g'
#   "@id/x" in layouts etc. (forward reference; aapt v1 wants "@+id/x")
find "$T"/aar/main -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'

RES=(); PKGS=()
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "${d}res"); fi
  pkg=$(grep -o 'package="[^"]*"' "${d}AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ]; then PKGS+=("$pkg"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

# R.java for the app package + every library package (same ids), and the binary resources apk
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES[@]}" \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"

# AAR classes: main -> target/classes (seen by kotlinc, javac, surefire); test-only -> target/test-classes
unpack() { for d in "$1"/*/; do for j in "${d}classes.jar" "${d}"libs/*.jar; do
  [ -f "$j" ] && (cd "$2" && jar xf "$OLDPWD/$j"); done; done; rm -f "$2/META-INF/MANIFEST.MF"; }
unpack "$T/aar/main" "$T/classes"
[ -d "$T/aar/test" ] && unpack "$T/aar/test" "$T/test-classes"

# Robolectric binary-resources config (read from the test class path)
mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=io.weldaria.masterConnect
PROPS
