#!/usr/bin/env bash
# Build step that Maven runs at initialize, in place of Android's Gradle plugin: puts the AARs'
# classes on the class path, makes R, BuildConfig and the resource package with Debian's aapt, and
# builds the native library with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $manifest | head -n 1)
rm -rf $t/aar-x $t/r $t/aapt
mkdir -p $t/aar-x $t/r $t/aapt $t/classes $t/native

# AARs: classes onto the class path, resources and packages for aapt.
res=()
packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$d/res")
  fi
done
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions

# android:lStar (API 31) is unknown to framework-res 29: a tiny package "android" declares it.
mkdir -p $t/aapt/lstar/res/values
cat > $t/aapt/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $t/aapt/lstar/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x0101063d"/>
</resources>
XML
aapt package -f -x -M $t/aapt/lstar/AndroidManifest.xml -S $t/aapt/lstar/res -I $fw -F $t/aapt/lstar.apk 2>&1 \
  | { grep -v 'ResourceType W' || true; }

sed "s/\${applicationId}/$package/g" $manifest > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml -I $fw -I $t/aapt/lstar.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J $t/r -F $t/aapt/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" 2>&1 | { grep -v 'ResourceType W' || true; }

# BuildConfig of the Unity library module, as Gradle would write it.
version=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' $manifest | head -n 1)
mkdir -p $t/r/com/unity3d/player
cat > $t/r/com/unity3d/player/BuildConfig.java <<JAVA
package com.unity3d.player;

public final class BuildConfig {
    public static final String VERSION_NAME = "$version";
}
JAVA
"$JAVA_HOME/bin/javac" --release 17 -nowarn -d $t/classes $(find $t/r -name '*.java')

# The game's native library.
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $t/native/libcasino_main.so src/main/c/casino_main.c
