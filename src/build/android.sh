#!/usr/bin/env bash
# Android resource step of the Maven build (run by exec-maven-plugin in generate-sources):
# puts the classes of the AARs on the class path, compiles src/main/res and the AARs' res with
# Debian's aapt v1 into R classes and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.app.rtt.viewer
# Packages of this app that read the app's resources through an R of their own.
EXTRA_PKGS="com.app.lgtregistration com.lib.logger com.lorvito.updater"

# 1. Unpack each AAR once: classes onto the class path, res and manifest under target/aars.
unpack() { # list-file classes-dir
  local n=0
  [ -s "$1" ] || return 0
  tr ':' '\n' < "$1" | while read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    n=$((n + 1))
    local d
    d=$T/aars/$(printf %03d "$n")-$(basename "$aar" .aar)
    $3 && echo "$d"
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    mkdir -p "$2"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || true
    done
    touch "$d/.done"
  done
}
mkdir -p $T/aars
unpack $T/aars-test.txt $T/test-classes false > /dev/null
AAR_DIRS=$(unpack $T/aars-main.txt $T/classes true)

# 2. Rewrite what aapt v1 can't read in the libraries' res (copies under target/ only).
for d in $AAR_DIRS; do
  [ -d "$d/res" ] || continue
  [ -f "$d/.filtered" ] && continue
  rm -rf "$d"/res/*-v3[0-9]*
  find "$d/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r perl -0pi -e '
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<dimen name="([^"]+)">([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
    s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
    s{(<attr [^>]*name="android:[^"]+")\s+format="[^"]*"}{$1}g;
    s{(<attr [^>]*)format="[^"]*"([^>]*name="android:[^"]+")}{$1$2}g;'
  # material declares macros (aapt2 only): inline their values, then drop them.
  if grep -rqs '<macro ' "$d/res"; then
    perl -0ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' "$d"/res/values/*.xml > "$d/macros.tsv"
    find "$d/res" -name '*.xml' -print0 | xargs -0 perl -0pi -e '
      BEGIN { local $/ = "\n"; open my $f, "<", "'"$d"'/macros.tsv"; while (<$f>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } }
      s{\@macro/([A-Za-z0-9_.]+)}{$m{$1}}g; s{\s*<macro name="[^"]+">[^<]*</macro>}{}g;'
  fi
  find "$d/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
  touch "$d/.filtered"
done

# 3. aapt: the app's res first, then every AAR's res as overlays.
R=$T/generated-sources/r
rm -rf "$R"; mkdir -p "$R"
args=()
[ -d src/main/res ] && args+=(-S src/main/res)
for d in $AAR_DIRS; do [ -d "$d/res" ] && args+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
  $([ -d src/main/assets ] && echo -A src/main/assets) -I $FW -J "$R" -F $T/resources.ap_ 2>&1 | grep -v 'libpng warning' || true
[ -f "$R/${APP_PKG//.//}/R.java" ] || { echo "aapt failed" >&2; exit 1; }

# 4. R for every other package: subclasses of the app's R, whose static fields they inherit.
APP_R=$R/${APP_PKG//.//}/R.java
perl -pi -e 's/^(    public static) final (class \w+ \{)/$1 $2/' "$APP_R"
TYPES=$(grep -oE '^    public static class \w+' "$APP_R" | awk '{print $4}')
pkgs=$EXTRA_PKGS
for d in $AAR_DIRS; do
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  pkgs="$pkgs $p"
done
for p in $(echo $pkgs | tr ' ' '\n' | sort -u); do
  [ "$p" = "$APP_PKG" ] && continue
  mkdir -p "$R/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$R/${p//.//}/R.java"
done

# 5. Robolectric reads these three keys.
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
