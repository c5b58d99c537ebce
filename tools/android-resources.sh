#!/usr/bin/env bash
# Android resource step for a plain-Maven build (no Android SDK, no Gradle).
# Called by exec-maven-plugin in generate-sources:  bash tools/android-resources.sh <basedir> <build dir>
#
#  1. unpacks every AAR that Maven resolved (the lists come from dependency:build-classpath) and
#     extracts its classes.jar (+ libs/*.jar) into target/classes (compile/runtime AARs) or
#     target/test-classes (test-only AARs): that puts them on kotlinc's, javac's and surefire's classpath;
#  2. runs Debian's aapt over src/main/res + every AAR's res/ against framework-res.apk (API 29),
#     writing target/android/resources.ap_ and the app's R.java, plus an R class for every library
#     package, all with aapt's ids;
#  3. writes com/android/tools/test_config.properties into target/test-classes, which makes
#     Robolectric use the manifest and the resource APK (binary resources).
# Skips all of that when nothing it reads has changed since its last run.
# Needs: bash, unzip, sed, find, sha1sum; aapt + android-framework-res (installed here if missing and root).
set -euo pipefail

BASEDIR=$(cd "${1:?basedir}" && pwd)
BUILD_DIR=${2:?build dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES_DIR=$BASEDIR/src/main/res
ASSETS_DIR=$BASEDIR/src/main/assets

OUT=$BUILD_DIR/android
GEN=$BUILD_DIR/generated-sources/aapt
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes
TEST_CONFIG=$TEST_CLASSES/com/android/tools/test_config.properties
log() { echo "[android-resources] $*"; }

# --- up to date? ----------------------------------------------------------------
inputs=("$MANIFEST" "$RES_DIR")
if [ -d "$ASSETS_DIR" ]; then inputs+=("$ASSETS_DIR"); fi
stamp=$( { cat "$0" "$OUT/aars-main.txt" "$OUT/aars-test.txt"
           find "${inputs[@]}" -type f -printf '%p %s %T@\n' | sort; } | sha1sum | cut -c1-40)
if [ -f "$OUT/stamp" ] && [ "$(cat "$OUT/stamp")" = "$stamp" ] && [ -f "$OUT/resources.ap_" ] \
   && [ -f "$CLASSES/.aar-classes" ] && [ -f "$TEST_CONFIG" ] && [ -d "$GEN" ]; then
  log "up to date"
  exit 0
fi

# --- tools --------------------------------------------------------------------
if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1 && [ "${AAPT_AUTO_INSTALL:-1}" = 1 ]; then
    log "installing aapt and android-framework-res with apt-get"
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >/dev/null 2>&1 \
      || { apt-get update -q >/dev/null && apt-get install -y -q aapt android-framework-res >/dev/null; }
  fi
fi
command -v "$AAPT" >/dev/null 2>&1 || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# --- AAR res/ written for aapt2 and compileSdk >= 31 -> what aapt (v1) + API 29 accept ----------
# (all of these are no-ops for AARs that don't use the construct)
aapt1_compat() { # <res dir>
  local res=$1 d
  # configurations -v30 and up need framework resources newer than API 29 (@android:color/system_*,
  # android:lStar, ...): drop them; at run time (SDK 35) the lower-version resources are used instead
  for d in "$res"/*-v*; do
    if [[ $(basename "$d") =~ -v([0-9]+)(-|$) ]] && (( BASH_REMATCH[1] >= 30 )); then rm -rf "$d"; fi
  done
  # aapt2 <macro>s (material >= 1.8): substitute @macro/x by its value, then drop the <macro>s
  if grep -qs '<macro ' "$res"/values*/*.xml; then
    sed -n -E 's#^[[:space:]]*<macro name="([^"]+)">[[:space:]]*([^<]*[^<[:space:]])[[:space:]]*</macro>.*$#s|@macro/\1([^A-Za-z0-9_.])|\2\\1|g#p' \
      "$res"/values*/*.xml > "$res/../macros.sed"
    find "$res" -name '*.xml' -type f -exec sed -E -i -f "$res/../macros.sed" -f "$res/../macros.sed" {} +
    find "$res" -path '*/values*/*.xml' -type f -exec sed -E -i '/<macro name=/d' {} +
    if grep -rqs '@macro/' "$res"; then echo "unexpanded @macro in $res" >&2; exit 1; fi
  fi
  find "$res" -path '*/values*/*.xml' -type f -exec sed -E -i \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]+)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e '/<attr [^>]*name="android:/ s/ format="[^"]*"//' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' \
    -e 's#<dimen name="([^"]+)">[[:space:]]*(-?[0-9.]+%p?)[[:space:]]*</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    {} +
}

# --- unpack AARs ----------------------------------------------------------------
read_list() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi; }
mapfile -t MAIN_AARS < <(read_list "$OUT/aars-main.txt")
mapfile -t ALL_AARS < <(read_list "$OUT/aars-test.txt")

rm -rf "$OUT/aars" "$OUT/ids" "$GEN" "$OUT/stamp"
mkdir -p "$OUT/aars" "$OUT/ids/values" "$GEN" "$CLASSES" "$(dirname "$TEST_CONFIG")"

extract_classes() { # <unpacked AAR dir> <classes dir>
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}

res_args=()    # -S for each AAR with resources, in Maven's order (the first -S wins a clash)
asset_args=()
lib_packages=()
declare -A is_main=()
i=0
for aar in "${MAIN_AARS[@]}"; do
  is_main[$aar]=1
  i=$((i + 1))
  dir=$OUT/aars/$(printf '%03d' $i)-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  extract_classes "$dir" "$CLASSES"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt1_compat "$dir/res"
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
  if [ -s "$dir/R.txt" ]; then     # the library's classes use <its package>.R
    lib_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
for aar in "${ALL_AARS[@]}"; do   # test-only AARs (androidx.test:monitor, ...): classes only
  if [ -n "${is_main[$aar]:-}" ]; then continue; fi
  i=$((i + 1))
  dir=$OUT/aars/$(printf '%03d' $i)-test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  extract_classes "$dir" "$TEST_CLASSES"
done
touch "$CLASSES/.aar-classes"

# --- aapt -----------------------------------------------------------------------
# aapt (v1) cannot resolve "@id/x" when x is only created later by "@+id/x" (aapt2 can, and
# material's layouts do that): declare every id that any layout or values file mentions.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_.]+' "$RES_DIR" "$OUT/aars" --include='*.xml' \
    | sed -E 's#@\+?id/##' | sort -u | sed -E 's#(.*)#  <item type="id" name="\1"/>#'
  echo '</resources>'
} > "$OUT/ids/values/ids.xml"

if [ -d "$ASSETS_DIR" ]; then asset_args=(-A "$ASSETS_DIR" "${asset_args[@]}"); fi
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$RES_DIR" "${res_args[@]}" -S "$OUT/ids" \
  "${asset_args[@]}" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
app_r=$GEN/${app_pkg//.//}/R.java
# androidx.core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar; android:lStar (API 31)
# was taken out of the styleable above, so alias it to the index of app:lStar (same float).
sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$app_r"

# R classes for the library packages. Instead of aapt's --extra-packages (a full copy of the
# ~2 MB R.java per library), each library's R.<type> extends the app's R.<type>: the JVM
# resolves androidx.appcompat.R$attr.colorPrimary through the superclass, with the same ids.
sed -i -E 's/^([[:space:]]*)public static final class ([A-Za-z_]+) \{/\1public static class \2 {/' "$app_r"
types=$(sed -n -E 's/^[[:space:]]*public static class ([A-Za-z_]+) \{.*/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${lib_packages[@]}" | sort -u); do
  if [ "$pkg" = "$app_pkg" ]; then continue; fi
  mkdir -p "$GEN/${pkg//.//}"
  {
    echo "/* generated by tools/android-resources.sh: the ids are those of $app_pkg.R */"
    echo "package $pkg;"
    echo "public final class R {"
    echo "  private R() {}"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"
  } > "$GEN/${pkg//.//}/R.java"
done

# --- Robolectric ------------------------------------------------------------------
cat > "$TEST_CONFIG" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
EOF

echo "$stamp" > "$OUT/stamp"
log "${#MAIN_AARS[@]} AARs (+$((${#ALL_AARS[@]} - ${#MAIN_AARS[@]})) test-only), R for $app_pkg and $(printf '%s\n' "${lib_packages[@]}" | sort -u | grep -vcx "$app_pkg") library packages"
