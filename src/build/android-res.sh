#!/usr/bin/env bash
# Android resource step for a Maven build without the Android SDK (runs at generate-sources, after
# maven-dependency-plugin copied every AAR to target/aars/<scope>/ and DataBindingDriver wrote the
# stripped layouts to target/databinding/res). Produces:
#   target/classes, target/test-classes  <- classes.jar (+ libs/*.jar) of each AAR (main / test scope)
#   target/generated-sources/aapt        <- R.java: app package + extra packages (all symbols),
#                                           every AAR package (its R.txt symbols, final ids)
#   target/resources.ap_                 <- merged binary resources + manifest + assets
#   target/test-classes/com/android/tools/test_config.properties  (read by Robolectric)
#   target/stub-tls.p12                  <- EC key and certificate of the server stand-in (stubs/server)
# Needs: apt-get install -y aapt android-framework-res unzip   (aapt2 ships in Debian's aapt package)
set -euo pipefail
cd "$(dirname "$0")/../.."
APP_PKG=com.taltatec.annu
EXTRA_APP_PKGS=com.ma.loader:com.ma.track:androidx.databinding.library
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$PWD/src/main/AndroidManifest.xml
ASSETS=$PWD/src/main/assets
T=$PWD/target
RES=$T/databinding/res
GEN=$T/generated-sources/aapt
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$T/aar" "$T/aapt2" "$GEN"
mkdir -p "$T/aar" "$T/aapt2" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/databinding/deps"
overlays=()      # compiled AAR res; app res is added last so it wins
libs_with_r=()
for scope in compile runtime provided system test; do
  [ -d "$T/aars/$scope" ] || continue
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar); d=$T/aar/$name
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    [ "$scope" = test ] && continue            # test-only AARs (androidx.test:monitor...): classes only
    # setter store / BR info of the data binding adapters, read by the annotation processor
    if [ -d "$d/data-binding" ]; then cp -r "$d/data-binding/." "$T/databinding/deps/"; fi
    if [ -d "$d/res" ]; then
      aapt2 compile --dir "$d/res" -o "$T/aapt2/$name.zip"
      overlays+=(-R "$T/aapt2/$name.zip")
    fi
    if [ -s "$d/R.txt" ]; then libs_with_r+=("$d"); fi
  done
done
aapt2 compile --dir "$RES" -o "$T/aapt2/app.zip"
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK_RES" --manifest "$MANIFEST" \
  --auto-add-overlay "${overlays[@]}" -R "$T/aapt2/app.zip" -A "$ASSETS" \
  --java "$GEN" --extra-packages "$EXTRA_APP_PKGS" --output-text-symbols "$T/R.txt"
# Library R classes: the symbols of each AAR's R.txt that exist in the merged table, with the final
# ids from target/R.txt.
for d in "${libs_with_r[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case ":$APP_PKG:$EXTRA_APP_PKGS:" in *":$pkg:"*) continue ;; esac
  mkdir -p "$GEN/${pkg//.//}"
  awk 'NR==FNR { v[$2" "$3] = $0; next } ($2" "$3) in v { print v[$2" "$3] }' "$T/R.txt" "$d/R.txt" |
  sort -s -k2,2 | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != cur { if (cur != "") print "  }"; cur = $2; print "  public static final class " cur " {" }
    $1 == "int[]" { a = $0; sub(/^[^{]*\{/, "", a); sub(/\}.*$/, "", a)
                    print "    public static final int[] " $3 " = {" a "};"; next }
    { print "    public static final int " $3 " = " $4 ";" }
    END { if (cur != "") print "  }"; print "}" }' > "$GEN/${pkg//.//}/R.java"
done
{
  echo "android_resource_apk=$T/resources.ap_"
  echo "android_merged_manifest=$MANIFEST"
  echo "android_merged_assets=$ASSETS"
  echo "android_custom_package=$APP_PKG"
} > "$T/test-classes/com/android/tools/test_config.properties"
[ -f "$T/stub-tls.p12" ] || keytool -genkeypair -noprompt -keystore "$T/stub-tls.p12" -storetype PKCS12 \
  -storepass changeit -alias stub -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=tracker.example \
  -ext SAN=dns:tracker.example,dns:api.traffic-service.example
