#!/usr/bin/env bash
# Puts the pinned library closure (closure.txt) on Maven's class path and makes the resources:
# fetches each entry, installs each AAR's classes.jar under the group "aar.<group>" with one
# aggregator pom (local.deps:android-deps), and runs Debian's aapt on src/main/res and the AARs'
# res folders. Called by pom.xml at "initialize"; a stamp skips the work when nothing changed.
# Usage: prepare.sh <project dir> <local maven repository>
set -euo pipefail
root=$1; repo=$2
out=$root/target/deps
closure=$root/build-support/closure.txt
stamp=$(cat "$closure" "$root/src/main/AndroidManifest.xml" "$0" | sha1sum | cut -c1-12)-$(find "$root/src/main/res" -type f | sort | xargs cat | sha1sum | cut -c1-12)
agg=$repo/local/deps/android-deps/1/android-deps-1.pom
if [ -f "$out/stamp" ] && [ "$(cat "$out/stamp")" = "$stamp" ] && [ -f "$agg" ]; then exit 0; fi
rm -rf "$out"; mkdir -p "$out"

# 1. Fetch every entry, without transitive dependencies (the closure is already whole).
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local.deps</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
  while IFS=: read -r g a v t; do
    echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
    echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done < "$closure"
  echo '</dependencies></project>'
} > "$out/fetch.xml"
mvn -q -B -f "$out/fetch.xml" -Dmaven.repo.local="$repo" dependency:copy-dependencies \
  -Dmdep.useRepositoryLayout=true -DoutputDirectory="$out/files"

# 2. Unpack the AARs: classes into the local repository, res and R.txt kept for aapt.
deps=""; packages=""; resdirs=()
while IFS=: read -r g a v t; do
  file=$out/files/${g//.//}/$a/$v/$a-$v.$t
  if [ "$t" = jar ]; then
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version></dependency>"
    continue
  fi
  dir=$out/aar/$g-$a; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$file")
  n=0
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    n=$((n + 1)); id=$a-$n
    dest=$repo/aar/${g//.//}/$id/$v; mkdir -p "$dest"; cp "$jar" "$dest/$id-$v.jar"
    echo "<project><modelVersion>4.0.0</modelVersion><groupId>aar.$g</groupId><artifactId>$id</artifactId><version>$v</version></project>" > "$dest/$id-$v.pom"
    deps+="<dependency><groupId>aar.$g</groupId><artifactId>$id</artifactId><version>$v</version></dependency>"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither the <id name=".."/> shorthand nor android:lStar (API 31).
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    resdirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages+=${packages:+:}$pkg
  fi
done < "$closure"
mkdir -p "$(dirname "$agg")"
echo "<project><modelVersion>4.0.0</modelVersion><groupId>local.deps</groupId><artifactId>android-deps</artifactId><version>1</version><packaging>pom</packaging><dependencies>$deps</dependencies></project>" > "$agg"

# 3. Resources: the app's own R.java is committed, so only the libraries' R classes are kept.
mkdir -p "$out/gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$out/gen" --extra-packages "$packages" --custom-package com.zenvevex.app
rm -f "$out/gen/com/zenvevex/app/R.java"
mkdir -p "$out/test-config/com/android/tools"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.zenvevex.app
PROPS
echo "$stamp" > "$out/stamp"
