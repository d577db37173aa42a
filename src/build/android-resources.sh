#!/usr/bin/env bash
# Android build steps Maven has no plugin for (no Android SDK, no Gradle).
# Run by exec-maven-plugin in generate-sources, from the project's base directory:
#   bash src/build/android-resources.sh <project.build.directory>
# Inputs : <target>/aar/main.txt, <target>/aar/test.txt  (AAR paths, ':'-separated,
#          written by dependency:build-classpath in the initialize phase)
#          <target>/aar/jetify.txt (support-library based AARs/jars, same format) and their
#          AndroidX rewrites <target>/jetified/<absolute path>, written before by src/build/Jetify.java
# Outputs: library classes  -> <target>/classes        (main AARs: compile + test class path)
#                              <target>/test-classes   (test-only AARs, e.g. androidx.test:monitor)
#          R.java files     -> <target>/generated-sources/aapt (app + every library package)
#          resources.ap_    -> <target>/resources.ap_  (compiled resources + assets, for Robolectric)
#          Robolectric cfg  -> <target>/test-classes/com/android/tools/test_config.properties
set -euo pipefail

target=$(cd "${1:?usage: $0 <project.build.directory>}" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$PWD/src/main/AndroidManifest.xml
exploded=$target/aar/exploded
gen=$target/generated-sources/aapt

command -v "$AAPT" >/dev/null && [ -f "$FRAMEWORK_RES" ] ||
  { echo "need aapt and framework-res.apk: apt-get install aapt android-framework-res" >&2; exit 1; }

# Library classes are unpacked into target/(test-)classes: start those from scratch so a changed
# dependency set leaves nothing stale (javac recompiles everything anyway: R.java is regenerated).
rm -rf "$exploded" "$gen" "$target/classes" "$target/test-classes"
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)   # first -S wins on conflicts: app, then libraries in Maven's order
packages=()

# extract <zip> <dir> (unzip is fast; the JDK's jar tool is the fallback)
extract() {
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# jetified <file>: the AndroidX rewrite of <file> if <file> is listed in jetify.txt, else <file>
declare -A jetify=()
if [ -s "$target/aar/jetify.txt" ]; then
  while IFS= read -r f; do jetify[$f]=1; done < <(tr ':' '\n' < "$target/aar/jetify.txt" | grep . || true)
fi
jetified() {
  if [ -n "${jetify[$1]:-}" ]; then
    [ -f "$target/jetified$1" ] || { echo "not jetified: $1 (src/build/Jetify.java did not run?)" >&2; exit 1; }
    echo "$target/jetified$1"
  else
    echo "$1"
  fi
}

# unpack <aar> <classes-dir>: explode the AAR and add its classes (and libs/*.jar) to <classes-dir>
n=0
unpack() {
  local dir jar src
  n=$((n + 1)); dir=$exploded/$n-$(basename "$1" .aar)
  src=$(jetified "$1")
  extract "$src" "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then extract "$jar" "$2"; fi
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  if [ "$2" = "$target/classes" ]; then
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    # every library with a non-empty R.txt gets an R class (AARs ship R.txt, not R.class)
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
}

aars() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
while IFS= read -r aar; do unpack "$aar" "$target/classes"; done < <(aars "$target/aar/main.txt")
while IFS= read -r aar; do unpack "$aar" "$target/test-classes"; done < <(aars "$target/aar/test.txt")
# jetified plain jars (their originals stay on Maven's class paths, behind target/classes for javac
# and excluded from surefire's by classpathDependencyExcludes)
for f in "${!jetify[@]}"; do
  case $f in
    *.jar) src=$(jetified "$f"); extract "$src" "$target/classes"; rm -f "$target/classes/META-INF/MANIFEST.MF" ;;
  esac
done

# aapt v1 (unlike aapt2) rejects a forward reference "@id/x" that comes before "@+id/x" in the same
# layout (ConstraintLayout layouts, e.g. materialdrawer's, do that): declare every @+id of the
# libraries as a value resource too, in an extra resource directory linked last.
ids=$target/aar/ids
mkdir -p "$ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  for r in "${res_args[@]}"; do
    if [ "$r" != -S ] && [ "$r" != src/main/res ]; then grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$r" || true; fi
  done | sort -u | sed 's|^@+id/\(.*\)$|  <item type="id" name="\1" />|'
  echo '</resources>'
} > "$ids/values/ids.xml"
res_args+=(-S "$ids")

# The app's view ids with their fixed numbers come from src/main/java/com/cv/filemanager/R$id.java
# (kept out of javac: the generated R.java makes R$id.class): declare each id and pin its number.
app_ids=$target/aar/app-ids
mkdir -p "$app_ids/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  sed -nE 's/^ *public static final int ([A-Za-z0-9_]+) = ([0-9]+);.*/\1 \2/p' 'src/main/java/com/cv/filemanager/R$id.java' |
    while read -r name value; do
      printf '  <item type="id" name="%s" />\n  <public type="id" name="%s" id="0x%08x" />\n' "$name" "$name" "$value"
    done
  echo '</resources>'
} > "$app_ids/values/ids.xml"
res_args=(-S "$app_ids" "${res_args[@]}")

extra=()
if [ ${#packages[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")"); fi
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

"$AAPT" package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J "$gen" "${extra[@]}" \
  -F "$target/resources.ap_"

# Robolectric's build-system API (what AGP writes for includeAndroidResources = true)
app_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
PROPS
echo "android-resources: ${#packages[@]} library R classes, $(aars "$target/aar/main.txt" | wc -l) main AARs, $(aars "$target/aar/test.txt" | wc -l) test AARs, ${#jetify[@]} jetified libraries"
