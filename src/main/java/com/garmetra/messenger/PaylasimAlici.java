/*
 * Takes content shared into the app through ACTION_SEND or ACTION_SEND_MULTIPLE and hands it to
 * JavaScript as a Capacitor plugin. handleOnNewIntent makes a share that arrives while the app
 * runs the activity's intent and fires paylasimGeldi; JavaScript then calls bekleyenAl, which
 * reads that intent, turns shared text or each stream uri into an item, and replaces the intent
 * with ACTION_MAIN so the same share is not returned again. dosyaOku reads only uris that
 * disKaynak accepts and gives up once a file exceeds MAKS_BOYUT.
 */
package com.garmetra.messenger;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * "Şununla paylaş" akışını yakalar. Başka bir uygulamadan paylaşılan içeriği okur;
 * metin/dosya olduğu gibi verilir. Eşikten büyük dosyada JS'ye yalnız {tip:'buyuk'} döner.
 */
@CapacitorPlugin(name = "PaylasimAlici")
public class PaylasimAlici extends Plugin {

    // Bu eşiğin üstündeki dosya için okuma bırakılır ve {tip:'buyuk'} döner.
    private static final int MAKS_BOYUT = 20 * 1024 * 1024; // 20 MB

    /**
     * Signals JS and makes the share the activity's intent; the shared content itself is fetched
     * through bekleyenAl.
     */
    @Override
    protected void handleOnNewIntent(Intent yeniNiyet) {
        super.handleOnNewIntent(yeniNiyet);
        // Uygulama açıkken yeni bir paylaşım geldi → JS'ye haber ver.
        String hareket = yeniNiyet != null ? yeniNiyet.getAction() : null;
        // Other actions leave the activity's intent unchanged and emit no event.
        if (Intent.ACTION_SEND.equals(hareket) || Intent.ACTION_SEND_MULTIPLE.equals(hareket)) {
            // bekleyenAl etkinliğin niyetini okur: yeni paylaşım onun niyeti olur.
            if (getActivity() != null) getActivity().setIntent(yeniNiyet);
            notifyListeners("paylasimGeldi", new JSObject());
        }
    }

    // JS, bekleyen paylaşımları çeker: [{tip:'metin',metin}] veya [{tip:'dosya',b64,mime,ad,boyut}]
    @PluginMethod
    public void bekleyenAl(PluginCall call) {
        // The call resolves even when reading throws, carrying the items collected before the
        // exception.
        JSArray sonuc = new JSArray();
        try {
            Activity act = getActivity();
            Intent niyet = act != null ? act.getIntent() : null;
            String hareket = niyet != null ? niyet.getAction() : null;

            if (Intent.ACTION_SEND.equals(hareket)) {
                // A single stream uri takes precedence; EXTRA_TEXT is read only when no stream is
                // attached.
                Uri uri = uriAl(niyet);
                if (uri != null) {
                    JSObject d = dosyaOku(uri, niyet.getType());
                    if (d != null) sonuc.put(d);
                } else {
                    // Metin paylaşımı (EXTRA_TEXT)
                    String metin = niyet.getStringExtra(Intent.EXTRA_TEXT);
                    // Whitespace-only text yields no item.
                    if (metin != null && !metin.trim().isEmpty()) {
                        JSObject m = new JSObject();
                        m.put("tip", "metin");
                        m.put("metin", metin);
                        sonuc.put(m);
                    }
                }
                // The intent is consumed even when nothing could be read from it.
                act.setIntent(new Intent(Intent.ACTION_MAIN)); // tüket — yarıda kalırsa tekrar gelmesin
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(hareket)) {
                List<Uri> uris = urileriAl(niyet);
                if (uris != null) for (Uri uri : uris) {
                    if (uri == null) continue;
                    JSObject d = dosyaOku(uri, niyet.getType());
                    if (d != null) sonuc.put(d);
                }
                act.setIntent(new Intent(Intent.ACTION_MAIN));
            }
        } catch (Exception ignore) {}

        JSObject cevap = new JSObject();
        cevap.put("items", sonuc);
        call.resolve(cevap);
    }

    @SuppressWarnings("deprecation")
    private Uri uriAl(Intent niyet) {
        // API 33 and later use the typed overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return niyet.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        return niyet.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @SuppressWarnings("deprecation")
    private List<Uri> urileriAl(Intent niyet) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return niyet.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        return niyet.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** Bir content:// uri'yi okuyup {tip:'dosya',b64,mime,ad,boyut} döner. Büyükse {tip:'buyuk',ad}; okunamazsa null. */
    private JSObject dosyaOku(Uri uri, String mimeGeri) {
        try {
            // A uri rejected by disKaynak yields null, so the item is skipped without an error.
            if (!disKaynak(uri)) return null;
            ContentResolver cr = getContext().getContentResolver();
            // Used when the provider gives no display name.
            String ad = "paylasim";
            try (Cursor c = cr.query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (i >= 0 && c.getString(i) != null) ad = c.getString(i);
                }
            } catch (Exception ignore) {}

            String mime = cr.getType(uri);
            if (mime == null || mime.isEmpty()) mime = (mimeGeri != null && !mimeGeri.contains("*")) ? mimeGeri : "application/octet-stream";

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = cr.openInputStream(uri)) {
                if (is == null) return null;
                byte[] tampon = new byte[64 * 1024]; int n;
                while ((n = is.read(tampon)) > 0) {
                    bos.write(tampon, 0, n);
                    // Checked after each chunk, so up to one extra 64 KiB buffer is read beyond
                    // the limit before giving up; a file of exactly 20 MB still passes.
                    if (bos.size() > MAKS_BOYUT) {
                        JSObject buyuk = new JSObject();
                        buyuk.put("tip", "buyuk");
                        buyuk.put("ad", ad);
                        return buyuk;
                    }
                }
            }
            byte[] veri = bos.toByteArray();
            // An empty stream yields null and is skipped.
            if (veri.length == 0) return null;
            JSObject d = new JSObject();
            d.put("tip", "dosya");
            d.put("b64", Base64.encodeToString(veri, Base64.NO_WRAP));
            d.put("mime", mime);
            d.put("ad", ad);
            d.put("boyut", veri.length);
            return d;
        } catch (Exception e) { return null; }
    }

    /** Uri başka bir uygulamanın içeriğini gösteriyorsa true; uygulamanın kendi sağlayıcısı veya veri dizini ise false. */
    private boolean disKaynak(Uri uri) {
        String sema = uri.getScheme();
        // The authority is resolved to its provider; an authority no installed provider claims
        // counts as external.
        if (ContentResolver.SCHEME_CONTENT.equals(sema)) {
            String yetki = uri.getAuthority();
            if (yetki == null) return false;
            ProviderInfo pi = getContext().getPackageManager().resolveContentProvider(yetki, 0);
            return pi == null || !getContext().getPackageName().equals(pi.packageName);
        }
        if (ContentResolver.SCHEME_FILE.equals(sema)) {
            String yol = uri.getPath();
            if (yol == null) return false;
            try {
                String kanonik = new File(yol).getCanonicalPath();
                String veriDizini = new File(getContext().getApplicationInfo().dataDir).getCanonicalPath();
                // Canonical paths resolve .. and symbolic links before comparing, and the
                // separator test keeps a sibling directory whose name merely starts with the data
                // directory's name from counting as inside.
                return !(kanonik.equals(veriDizini) || kanonik.startsWith(veriDizini + File.separator));
            } catch (IOException e) { return false; }
        }
        // Schemes other than content and file are rejected.
        return false;
    }
}
