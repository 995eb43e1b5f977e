#!/usr/bin/env bash
# Build step (called by Maven's antrun in generate-sources): what the Android Gradle plugin would do.
#  1. copies src/main/java to target/src-main, less the files named in build-exclude.txt;
#  2. unpacks the library AARs, puts their classes in target/aar-classes, and fixes what aapt 1 can't read in their res;
#  3. runs Debian's aapt: R.java for the app and every library package, and the resources apk Robolectric reads;
#  4. re-shades the kotlin-android-extensions compiler plugin for the unshaded compiler that kotlin-maven-plugin runs.
set -euo pipefail
base=$1; target=$2; framework=$3; exclude=${4:-build-exclude.txt}
cd "$base"

# 1. sources
rm -rf "$target/src-main"
cp -r src/main/java "$target/src-main"
if [ -f "$exclude" ]; then
  grep -v '^\s*#' "$exclude" | awk 'NF {print $1}' | while read -r p; do
    rm -f "$target/src-main/${p#src/main/java/}"
  done
fi

# 2. AARs
aars=$target/aars; un=$target/aar; classes=$target/aar-classes
if [ ! -f "$un/.done-2" ]; then
  rm -rf "$un" "$classes"; mkdir -p "$un" "$classes"
  for f in "$aars"/*.aar; do
    n=$(basename "$f" .aar); d=$un/$n
    mkdir -p "$d"; unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class' >/dev/null 2>&1 || true
    done
    if [ -d "$d/res" ]; then
      rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v[4-9][0-9]*
      find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
      [ -d "$d/res/layout" ] && find "$d"/res/layout* -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
      sed -i -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' "$d/res/values/values.xml" 2>/dev/null || true
    fi
  done
  touch "$un/.done-2"
fi

# 3. aapt
gen=$target/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"
assets=$target/merged-assets; rm -rf "$assets"; mkdir -p "$assets"
# aapt 1 knows no res/navigation: the graphs go in as xml resources (a staged copy of res), and R gets a
# `navigation` class with the same ids after aapt has run.
res=$target/app-res; rm -rf "$res"; cp -r src/main/res "$res"; navs=()
if [ -d "$res/navigation" ]; then
  mkdir -p "$res/xml"
  for f in "$res"/navigation/*.xml; do navs+=("$(basename "$f" .xml)"); mv "$f" "$res/xml/"; done
  rmdir "$res/navigation"
  grep -rl '@navigation/' "$res" | xargs -r sed -i 's#@navigation/#@xml/#g'
fi
# aapt 1 takes no forward references to ids (as in the libraries' layouts above)
find "$res" -path '*/layout*/*.xml' -o -path '*/xml/*.xml' | xargs -r sed -i 's#="@id/#="@+id/#g'
args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S "$res")
pkgs=()
for d in "$un"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$assets/"
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.braderel.pro | paste -sd:)
aapt "${args[@]}" --extra-packages "$extra" -A "$assets" -J "$gen" -F "$target/resources.ap_"
if [ ${#navs[@]} -gt 0 ]; then
  r=$gen/com/braderel/pro/R.java; cls="    public static final class navigation {"
  for n in "${navs[@]}"; do
    cls+=$'\n'"        public static final int $n=$(sed -n '/class xml {/,/}/p' "$r" | grep -m1 " $n=" | sed -E 's/.*=([^;]*);.*/\1/');"
  done
  cls+=$'\n''    }'
  head -n -1 "$r" > "$r.tmp"; printf '%s\n}\n' "$cls" >> "$r.tmp"; mv "$r.tmp" "$r"
fi
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.braderel.pro
P

# 4. kotlinx.android.synthetic plugin for the unshaded compiler
syn=$target/synthetic
if [ ! -f "$syn/kotlin-android-extensions-maven.jar" ]; then
  echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > "$syn/rules.txt"
  java -cp "$syn/jarjar.jar:$syn/asm.jar:$syn/asm-commons.jar:$syn/asm-tree.jar" org.pantsbuild.jarjar.Main \
    process "$syn/rules.txt" "$syn/kotlin-android-extensions.jar" "$syn/shaded.jar"
  rm -rf "$syn/work"; mkdir -p "$syn/work"; (cd "$syn/work" && unzip -q ../shaded.jar)
  rm -f "$syn/work/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
  javac -nowarn -d "$syn/work" -cp "$syn/work:$syn/kotlin-compiler.jar" "$base/tools/SyntheticRegistrar.java"
  echo 'com.braderel.pro.build.SyntheticRegistrar' > "$syn/work/META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
  (cd "$syn/work" && zip -qr ../kotlin-android-extensions-maven.jar .)
fi
