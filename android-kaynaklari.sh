#!/usr/bin/env bash
# Maven'ın generate-sources adımında çalışır (pom.xml). Maven AAR'ları sınıf yoluna koymaz:
# her AAR'ın classes.jar'ı target/classes'a (test AAR'ları target/test-classes'a) açılır,
# kaynakları Debian'ın aapt v1'inin okuyacağı biçime getirilir, aapt de uygulamanın, Capacitor'ın
# ve her kütüphanenin R sınıfını ve Robolectric'in okuduğu kaynak APK'sını yazar.
set -euo pipefail
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || { echo "Capacitor yok: önce 'npm ci'" >&2; exit 1; }
rm -rf "$T/aar-acik" "$T/gen" "$T/assets"
mkdir -p "$T/aar-acik" "$T/gen" "$T/assets" "$T/classes" "$T/test-classes"

paketler=com.getcapacitor.android
kaynaklar=(-S src/main/res -S "$CAP/res")
for aar in "$T"/aar/*/*/*.aar; do
  d="$T/aar-acik/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  hedef="$T/classes"; [[ "$aar" == "$T/aar/test/"* ]] && hedef="$T/test-classes"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$hedef" -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ] && [ "$hedef" = "$T/classes" ]; then
    # aapt v1 <id name="x"/> biçimini reddeder, API 31'in android:lStar'ını tanımaz.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    paketler+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    kaynaklar+=(-S "$d/res")
  fi
done

cp -r "$CAP/assets/." src/main/assets/. "$T/assets/"
# API 29'un framework-res'i remoteMessaging (API 34) türünü bilmez: aapt'a o öznitelik olmadan
# verilir; Robolectric src/main/AndroidManifest.xml'i olduğu gibi okur.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m -J "$T/gen" -M "$T/AndroidManifest.xml" "${kaynaklar[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages "$paketler" -A "$T/assets" -F "$T/uygulama.apk"

# Uygulamanın R.java'sı depodadır (kimlikleri public.xml ile aynı); aapt'ınki derlenmez.
rm -f "$T/gen/com/garmetra/messenger/R.java"
# androidx.core'un sınıfları lStar'ın dizinini bu adla okur.
sed -i 's#^\(\s*\)public static final int ColorStateListItem_lStar *= *\(.*\)$#&\n\1public static final int ColorStateListItem_android_lStar = \2#' \
  "$T/gen/androidx/core/R.java"
