#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources); see pom.xml.
#  1. unpacks every AAR that maven-dependency-plugin listed (main: target/aar/main-aars.txt,
#     test: target/aar/test-aars.txt) into target/aar/<groupId>.<artifactId>-<version>/
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test AARs, e.g. androidx.test:monitor brought by Robolectric):
#     maven-compiler-plugin and surefire put those folders on the class paths first
#  3. rewrites the few aapt2-only constructs in the AARs' res/ that Debian's aapt (v1) rejects
#  4. runs aapt: R.java for the app package and every library package, and a resource APK
#     (resources.arsc + compiled XML + manifest) that Robolectric loads (binary resources mode)
set -euo pipefail

: "${BUILD_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${MANIFEST:?}" "${RES_DIR:?}"
: "${ANDROID_PACKAGE:?}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
AAPT=${AAPT:-aapt}

need() { echo "android-prepare: $1 (install: apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
command -v "$AAPT" >/dev/null || need "'$AAPT' not found"
command -v unzip >/dev/null || need "'unzip' not found"
[ -f "$FRAMEWORK_RES" ] || need "$FRAMEWORK_RES not found"

AAR_DIR=$BUILD_DIR/aar
GEN_DIR=$BUILD_DIR/generated-sources/aapt
OUT_DIR=$BUILD_DIR/aapt
STAMP=$OUT_DIR/.done

# up to date? (nothing newer than the last run: AAR lists, manifest, res/ and assets/ incl. deletions, this script)
if [ -f "$STAMP" ] && [ -f "$CLASSES_DIR/.aar-classes" ] && [ -f "$TEST_CLASSES_DIR/.aar-classes" ] && [ -d "$GEN_DIR" ] \
   && [ -z "$(find "$0" "$MANIFEST" "$RES_DIR" ${ASSETS_DIR:+"$ASSETS_DIR"} "$AAR_DIR"/main-aars.txt "$AAR_DIR"/test-aars.txt \
              -newer "$STAMP" 2>/dev/null | head -1)" ]; then
  echo "android-prepare: up to date"
  exit 0
fi
rm -f "$STAMP"
# start from empty output folders so no class of a previous AAR version survives; the compiler and
# resources plugins fill them again after this phase (R.java is new, so javac recompiles anyway)
rm -rf "$GEN_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
mkdir -p "$AAR_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$OUT_DIR" "$GEN_DIR"

# read a path list written by dependency:build-classpath (':'-separated, Maven resolution order)
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }

# $1 = .aar, $2 = where its classes go; sets UNPACKED to the unpacked directory
unpack_aar() {
  local aar=$1 dest=$2 name rel jar rc out
  name=$(basename "$aar" .aar)
  if [ -n "${LOCAL_REPO:-}" ] && [ "${aar#"$LOCAL_REPO"/}" != "$aar" ]; then
    rel=${aar#"$LOCAL_REPO"/}                                  # androidx/core/core/1.6.0/core-1.6.0.aar
    name=$(dirname "$(dirname "$(dirname "$rel")")" | tr / .).$name  # androidx.core.core-1.6.0
  fi
  UNPACKED=$AAR_DIR/$name
  rm -rf "$UNPACKED"; mkdir -p "$UNPACKED"
  unzip -q -o "$aar" -d "$UNPACKED"
  for jar in "$UNPACKED/classes.jar" "$UNPACKED"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # library R classes come from aapt below; jar manifests would only clash
    rc=0; out=$(unzip -qq -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF' '*/R.class' '*/R$*.class' 2>&1) || rc=$?
    # 11 = "excluded filename not matched", i.e. nothing to leave out
    [ $rc -eq 0 ] || [ $rc -eq 11 ] || { echo "$out" >&2; echo "android-prepare: unzip $jar failed ($rc)" >&2; exit 1; }
  done
}

S_ARGS=()
PACKAGES=()
while IFS= read -r aar; do
  unpack_aar "$aar" "$CLASSES_DIR"
  if [ -d "$UNPACKED/res" ]; then S_ARGS+=(-S "$UNPACKED/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$UNPACKED/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$ANDROID_PACKAGE" ]; then PACKAGES+=("$pkg"); fi
done < <(read_list "$AAR_DIR/main-aars.txt")

while IFS= read -r aar; do
  unpack_aar "$aar" "$TEST_CLASSES_DIR"
done < <(read_list "$AAR_DIR/test-aars.txt")

# --- aapt2-only syntax in newer AARs that aapt v1 rejects (no-ops for older AARs) -----------------
shopt -s nullglob
VALUES_XML=("$AAR_DIR"/*/res/values*/*.xml)
LAYOUT_XML=("$AAR_DIR"/*/res/layout*/*.xml)
if [ ${#VALUES_XML[@]} -gt 0 ]; then
  # <id name="x"/> (lifecycle 2.3, savedstate 1.1) -> <item type="id" name="x"/>
  # <attr format=".." name="android:x"/> inside declare-styleable (constraintlayout 2.0)
  #   -> aapt v1: 'Attribute "android:alpha" has already been defined'; a framework attr takes no format
  sed -i -e 's#<id name=#<item type="id" name=#g' \
         -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' "${VALUES_XML[@]}"
fi
if [ ${#LAYOUT_XML[@]} -gt 0 ]; then
  # forward references "@id/x" to ids declared later with @+id (material 1.3+) -> "@+id/x"
  sed -i -e 's#"@id/#"@+id/#g' "${LAYOUT_XML[@]}"
fi
shopt -u nullglob

# the project's own library packages (ANDROID_EXTRA_PACKAGES, ':'-separated) get an R of the app's resources too
[ -n "${ANDROID_EXTRA_PACKAGES:-}" ] && IFS=: read -r -a OWN <<< "$ANDROID_EXTRA_PACKAGES" && PACKAGES+=("${OWN[@]}")
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd: -)
A_ARGS=()
[ -n "${ASSETS_DIR:-}" ] && [ -d "$ASSETS_DIR" ] && A_ARGS=(-A "$ASSETS_DIR")

# --- aapt (v1) ---------------------------------------------------------------------------------
# -S: the app's res first (highest priority), then the libraries' res in Maven's resolution order;
# --auto-add-overlay lets later -S dirs add resources instead of only overriding.
AAPT_CMD=("$AAPT" package -f -m
  -M "$MANIFEST"
  -S "$RES_DIR" "${S_ARGS[@]}"
  "${A_ARGS[@]}"
  --auto-add-overlay
  -I "$FRAMEWORK_RES"
  -J "$GEN_DIR"
  --custom-package "$ANDROID_PACKAGE"
  --extra-packages "$EXTRA"
  --output-text-symbols "$OUT_DIR"
  -F "$OUT_DIR/resources.ap_")
printf '%q ' "${AAPT_CMD[@]}" > "$OUT_DIR/aapt-command.txt"; echo >> "$OUT_DIR/aapt-command.txt"
"${AAPT_CMD[@]}" || { echo "android-prepare: aapt failed; command in $OUT_DIR/aapt-command.txt" >&2; exit 1; }
cp "$MANIFEST" "$OUT_DIR/AndroidManifest.xml"

touch "$CLASSES_DIR/.aar-classes" "$TEST_CLASSES_DIR/.aar-classes" "$STAMP"
echo "android-prepare: $(read_list "$AAR_DIR/main-aars.txt" | wc -l) main AARs, $(read_list "$AAR_DIR/test-aars.txt" | wc -l) test AARs;" \
     "R for $ANDROID_PACKAGE + ${#PACKAGES[@]} library packages; $OUT_DIR/resources.ap_"
