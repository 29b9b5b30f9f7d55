#!/bin/sh
# Run from the project root by Maven (antrun, generate-sources), after
# dependency:copy-dependencies has put every AAR into target/aar.
# Produces target/resources.ap_ (read by Robolectric via test_config.properties)
# and R classes for the library packages in target/generated-sources/aapt.
# The app's own R (kz.renlelia.signer.R) is committed, so aapt's copy is not used.
set -e
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
A=target/aar
G=target/generated-sources/aapt
for a in $A/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] || continue
  # Make aapt2-era AAR resources digestible for aapt (v1) with its API 29 framework-res.apk:
  #  - <id name=x/> shorthand -> <item type="id" name=x/>
  #  - a format on an android: attr in a declare-styleable -> dropped
  #  - <dimen>30%</dimen> -> <item type="dimen">30%</item>
  #  - android:lStar (API 31) in core's ColorStateListItem -> dropped (aliased in R below);
  #    android:lStar="..." in color-v31 selectors -> dropped
  #  - @android:color/system_* (API 31 dynamic colours) -> a fixed grey
  #  - <macro> (aapt2) -> inlined at every @macro/ use, then removed
  sed -i -e 's/<id name=/<item type="id" name=/g' \
         -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
         -e 's/<dimen name="\([^"]*\)">\([-0-9.]*%p*\)<\/dimen>/<item name="\1" type="dimen">\2<\/item>/g' \
         -e 's/<attr name="android:lStar"\/>//g' \
         -e 's/@android:color\/system_[a-z0-9_]*/#ff808080/g' "$d"/res/values*/*.xml 2>/dev/null || true
  sed -i -e 's/ android:lStar="[^"]*"//g' -e 's/@android:color\/system_[a-z0-9_]*/#ff808080/g' "$d"/res/color-v31/*.xml 2>/dev/null || true
  sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([<"]\\)#\2\\1#g|p' "$d"/res/values/*.xml > "$d/macros.sed" 2>/dev/null || true
  if [ -s "$d/macros.sed" ]; then
    for i in 1 2; do find "$d/res" -name '*.xml' -exec sed -i -f "$d/macros.sed" {} +; done
    sed -i '/<macro name=/d' "$d"/res/values/*.xml
  fi
  # aapt (v1) wants every id a layout refers to (@id/x) declared up front
  mkdir -p "$d/res/values"
  { echo '<resources>'; sed -n 's/^int id \([^ ]*\) .*/<item type="id" name="\1"\/>/p' "$d/R.txt" 2>/dev/null; echo '</resources>'; } \
    > "$d/res/values/zz_aapt_ids.xml"
done
# The committed R.java fixes the app's ids: aapt keeps them through a public.xml made from it
R=src/main/java/kz/renlelia/signer/R.java
{ echo '<resources>'
  awk '/public static final class/ {t=$5}
       /public static int/ {split($4, a, "="); n=a[1]; v=a[2]; sub(/;.*/, "", v)
         if (t == "style") gsub(/_/, ".", n)
         if (t == "id") printf "<item type=\"id\" name=\"%s\"/>\n", n
         printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, v}' $R
  echo '</resources>'; } > src/main/res/values/public.xml
rm -rf $G; mkdir -p $G
# One R with every resource, put in package aapt.all (not the app's package) ...
aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res \
  $(for d in $A/*/res; do printf ' -S %s' "$d"; done) \
  -I "$FRAMEWORK" --custom-package aapt.all \
  -F target/resources.ap_ -J $G
sed -i -e 's/public static final class/public static class/' \
       -e 's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $G/aapt/all/R.java
# ... and for each library package an R whose nested classes inherit those fields
TYPES=$(sed -n 's/.*public static class \([a-z]*\) .*/\1/p' $G/aapt/all/R.java)
for p in $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $A/*/AndroidManifest.xml | sort -u); do
  mkdir -p $G/$(echo $p | tr . /)
  { echo "package $p; public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends aapt.all.R.$t {}"; done
    echo "}"; } > $G/$(echo $p | tr . /)/R.java
done
