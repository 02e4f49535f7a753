#!/usr/bin/env bash
# Paso de recursos del build (pom.xml lo llama en generate-sources): desempaca los AAR que copió
# maven-dependency-plugin, deja sus clases en target/classes, arma R con el aapt de Debian
# (para la app y para cada AAR con res/) y el apk de recursos que lee Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar-x
rm -rf $X $T/r; mkdir -p $X $T/r $T/classes
S=(); P=()
for aar in $T/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    S+=(-S "$d/res")
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# El aapt de Debian (API 29) no acepta <id name=…/> ni el atributo android:lStar (API 31).
grep -rl '<id name=' $X --include='*.xml' | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
grep -rl 'android:lStar' $X --include='*.xml' | xargs -r sed -i '/android:lStar/d'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/recursos.apk
javac -nowarn -d $T/classes $(find $T/r -name '*.java')
