#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml):
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test} and puts their
#     classes into target/classes (test-only AARs into target/test-classes);
#  2. lays out the sources that are built (src/main/java and stubs/, less the files named in
#     not-built.txt) in target/src-main;
#  3. runs Debian's aapt over src/main/res and the libraries' res: R.java for every package whose R
#     the code reads, and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aar/x $T/src-main $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r $T/android

unpack() { # $1 aar, $2 class output folder
  local name d
  name=$(basename "$1" .aar)
  d=$T/aar/x/$name
  mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  return 0
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

# aapt v1 reads older resource forms only: rewrite the forms it rejects in the unpacked copies
libres=()
for d in $T/aar/x/*/; do
  [ -d "$d/res" ] || continue
  [ -f "$T/aar/main/$(basename "$d").aar" ] || continue
  # old support-library AARs (material-dialogs needs them): classes and R only, their res clashes with AndroidX
  case $(basename "$d") in appcompat-v7-*|recyclerview-v7-*|support-*|animated-vector-drawable-*) continue;; esac
  find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
    s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};'
  libres+=("-S" "$d/res")
done

# library packages whose classes read their own R
pkgs=(com.bratavex.mirroring.util.connectsdkhelper com.connectsdk com.bratavex.android.utils com.sollano.adsforcast
      com.jirbo.adcolony com.mopub.mobileadsadapters com.mbridge.msdk com.bratavex.sdk map_pro.bigscreen)
for d in $T/aar/x/*/; do
  [ -f "$d/classes.jar" ] && [ -f "$d/AndroidManifest.xml" ] && [ -d "$d/res" ] || continue
  [ -f "$T/aar/main/$(basename "$d").aar" ] || continue
  p=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
  n=$(unzip -p "$d/classes.jar" '*.class' | grep -a -c -F "${p//./\/}/R\$" || true)
  [ "$n" -gt 0 ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FRAMEWORK \
  -S src/main/res "${libres[@]}" $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/android/resources.ap_
find $T/generated-sources/r -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/}{}gs; s{^\s*//.*\n}{}mg; s{\n\s*\n}{\n}g'
cp src/main/AndroidManifest.xml $T/android/AndroidManifest.xml

# the sources that are built
mkdir -p $T/src-main
cp -rs "$PWD/src/main/java/." $T/src-main/
[ -d stubs ] && cp -rs "$PWD/stubs/." $T/src-main/
grep -v -e '^#' -e '^\s*$' not-built.txt | sed 's/[[:space:]].*//' | while read -r f; do
  rm -f "$T/src-main/${f#src/main/java/}" "$T/src-main/${f#stubs/}"
done
