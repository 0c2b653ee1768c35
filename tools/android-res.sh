#!/bin/bash
# Called by exec-maven-plugin in generate-sources (cwd = project basedir).
#  1. explodes every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     and unzips its classes.jar (+ libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs such as androidx.test:monitor), so kotlinc,
#     javac and surefire see them with no further class-path work;
#  2. compiles src/main/res and every AAR's res/ with aapt2 (Debian's package `aapt`,
#     /usr/bin/aapt2; override with AAPT2=...) and links them against ANDROID_JAR: R.java for
#     the app package (all resources) and each AAR package (the symbols of its R.txt) in
#     target/generated-sources/r, and the resources apk target/resources.ap_;
#  3. writes target/test-classes/com/android/tools/test_config.properties, which
#     Robolectric reads (android_merged_manifest, android_resource_apk).
# Env: ANDROID_JAR (required; an android-all jar aapt2 can read: 14, not 15), AAPT2, MANIFEST, RES (defaults src/main/AndroidManifest.xml, src/main/res).
set -euo pipefail
T=target
: "${ANDROID_JAR:?set ANDROID_JAR to the android-all jar}"
MANIFEST=${MANIFEST:-src/main/AndroidManifest.xml}
RES=${RES:-src/main/res}
A2=${AAPT2:-aapt2}; command -v "$A2" >/dev/null || { echo "android-res: no aapt2 (apt-get install aapt)" >&2; exit 1; }
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/res-flat
unz() { unzip -qqo "$@" 2>/dev/null || [ $? -eq 11 ]; }   # 11 = a pattern matched nothing
for kind in main test; do
  dest=$T/aar; out=$T/classes
  [ $kind = test ] && dest=$T/aar-test && out=$T/test-classes
  for f in $T/aar-files/$kind/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    [ $kind = test ] && [ -e "$T/aar-files/main/$n.aar" ] && continue   # test/ also holds the main AARs
    [ -d "$dest/$n" ] && continue                                        # already done
    mkdir -p "$dest/$n"
    unz "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dest/$n"
    for j in "$dest/$n/classes.jar" "$dest/$n"/libs/*.jar; do
      [ -e "$j" ] && unz "$j" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$out"   # keep META-INF/*.kotlin_module: kotlinc needs it for top-level functions
    done
  done
done
R_ARGS=(); LIBS=()
for d in $(ls -d $T/aar/*/ 2>/dev/null | sort); do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -e "$T/res-flat/$n.zip" ] || "$A2" compile --dir "$d/res" -o "$T/res-flat/$n.zip"
    R_ARGS+=(-R "$T/res-flat/$n.zip")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && LIBS+=("$p=$d/R.txt")
done
APP=()
if [ -d "$RES" ]; then "$A2" compile --dir "$RES" -o $T/res-flat/app.zip; APP=($T/res-flat/app.zip); fi
rm -rf $T/generated-sources/r/*
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)   # the app's assets go into the resource apk
"$A2" link -I "$ANDROID_JAR" --manifest "$MANIFEST" -o $T/resources.ap_ --auto-add-overlay \
  --java $T/generated-sources/r --output-text-symbols $T/R.txt "${ASSETS[@]}" "${R_ARGS[@]}" "${APP[@]}" \
  ${APP:+-R "$APP"}   # the app's values win over the libraries' overlays (zxing-android-embedded sets app_version)
# Library R classes, as AGP makes them: only the symbols in the AAR's R.txt, with the final ids from
# $T/R.txt. (aapt2 --extra-packages would write the full app R once per package: 85 x 1.9 MB of Java.)
for l in "${LIBS[@]}"; do
  p=${l%%=*}; o=$T/generated-sources/r/${p//.//}; mkdir -p "$o"
  awk -v pkg="$p" 'FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); sym[$2 " " $3] = v; next }
    ($2 " " $3) in sym && !seen[$2 " " $3]++ { if (!($2 in body)) ts[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " sym[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 1; i <= n; i++) print "  public static final class " ts[i] " {\n" body[ts[i]] "  }"; print "}" }' \
    $T/R.txt "${l#*=}" > "$o/R.java"
done
# BuildConfig, as Android's build writes it: the app package's constants that the code reads.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1); o=$T/generated-sources/r/${APP_PKG//.//}
printf 'package %s;\npublic final class BuildConfig {\n  public static final String APPLICATION_ID = "%s";\n}\n' "$APP_PKG" "$APP_PKG" > "$o/BuildConfig.java"
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(realpath "$MANIFEST")
android_resource_apk=$(realpath $T/resources.ap_)
PROPS
echo "android-res: $((${#R_ARGS[@]} / 2)) library res dirs, $(find $T/generated-sources/r -name R.java | wc -l) R.java, $T/resources.ap_"
