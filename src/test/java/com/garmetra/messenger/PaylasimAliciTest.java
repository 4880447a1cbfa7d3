/*
 * Feeds share intents into the activity, either as the launch intent or through newIntent while it
 * is open, and reads the results back through the PaylasimAlici plugin's bekleyenAl call. Files
 * come from BaskaUygulama, a content provider registered under the baska.uygulama authority that
 * serves files from a temporary folder, so the plugin reads them through content URIs as it would
 * from another app. The tests cover a plain text share, a single image announced by a
 * paylasimGeldi event, and a multi-file share in which an oversized file, an empty file and a file
 * from the app's own data directory must each be handled differently.
 */
package com.garmetra.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PaylasimAlici: başka uygulamalardan gelen paylaşımlar web tarafına. */
@RunWith(RobolectricTestRunner.class)
public class PaylasimAliciTest {

  /**
   * A fresh folder per test, deleted afterwards.
   */
  @Rule public TemporaryFolder klasor = new TemporaryFolder();

  /** Başka bir uygulamanın dosya sağlayıcısı: content://baska.uygulama/AD, klasördeki AD dosyası. */
  public static class BaskaUygulama extends ContentProvider {
    /**
     * Static because Robolectric creates the provider instance; hazirla sets it before each test.
     */
    static File dizin;

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      // Only the display name is offered; no size column, so any reported size cannot come from
      // this query.
      MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
      c.addRow(new Object[]{uri.getLastPathSegment()});
      return c;
    }

    @Override public String getType(Uri uri) {
      // A MIME type is given only for .png names; other names get null from this provider.
      return uri.getLastPathSegment().endsWith(".png") ? "image/png" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mod) throws java.io.FileNotFoundException {
      // Opens the named file read-only; a missing name fails with FileNotFoundException.
      return ParcelFileDescriptor.open(new File(dizin, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void hazirla() {
    BaskaUygulama.dizin = klasor.getRoot();
    ProviderInfo bilgi = new ProviderInfo();
    bilgi.authority = "baska.uygulama";
    bilgi.packageName = "baska.uygulama";
    Robolectric.buildContentProvider(BaskaUygulama.class).create(bilgi);
  }

  private Uri dosya(String ad, byte[] icerik) throws Exception {
    try (FileOutputStream o = new FileOutputStream(new File(klasor.getRoot(), ad))) { o.write(icerik); }
    return Uri.parse("content://baska.uygulama/" + ad);
  }

  private static JSONArray bekleyenler(WebTarafi web) throws Exception {
    // bekleyenAl returns the pending shares as data.items.
    return web.cagir("PaylasimAlici", "bekleyenAl", "{}").getJSONObject("data").getJSONArray("items");
  }

  @Test
  public void metinPaylasimiIleAcilirBirKezVerilir() throws Exception {
    Intent niyet = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "merhaba");
    WebTarafi web = new WebTarafi(niyet);
    JSONArray ogeler = bekleyenler(web);
    assertEquals(1, ogeler.length());
    assertEquals("metin", ogeler.getJSONObject(0).getString("tip"));
    assertEquals("merhaba", ogeler.getJSONObject(0).getString("metin"));
    // A second call returns nothing, so each share is handed out only once.
    assertEquals(0, bekleyenler(web).length());
  }

  @Test
  public void acikkenGelenDosyaPaylasimiHaberVerilirVeOkunur() throws Exception {
    WebTarafi web = new WebTarafi(null);
    String olay = web.dinle("PaylasimAlici", "paylasimGeldi");
    byte[] resim = new byte[1000];
    Arrays.fill(resim, (byte) 7);
    // newIntent delivers the share while the activity is open; waiting for paylasimGeldi ensures
    // it was handled before bekleyenAl is called.
    web.denetci.newIntent(new Intent(Intent.ACTION_SEND).setType("image/*")
        .putExtra(Intent.EXTRA_STREAM, dosya("kedi.png", resim)));
    web.olaylar(olay, 1);

    JSONArray ogeler = bekleyenler(web);
    assertEquals(1, ogeler.length());
    JSONObject d = ogeler.getJSONObject(0);
    assertEquals("dosya", d.getString("tip"));
    assertEquals("kedi.png", d.getString("ad"));
    assertEquals("image/png", d.getString("mime"));
    assertEquals(1000, d.getInt("boyut"));
    // The file's bytes come back Base64-encoded in b64 and must match exactly.
    assertTrue(Arrays.equals(resim, Base64.decode(d.getString("b64"), Base64.DEFAULT)));
  }

  @Test
  public void cokluPaylasimdaBuyukDosyaAdiylaBosVeKendiDosyamizAtlanir() throws Exception {
    File kendi = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/anahtar.txt");
    kendi.getParentFile().mkdirs();
    try (FileOutputStream o = new FileOutputStream(kendi)) { o.write(1); }
    ArrayList<Uri> uriler = new ArrayList<>(Arrays.asList(
        dosya("not.txt", "selam".getBytes("UTF-8")),
        dosya("film.mp4", new byte[20 * 1024 * 1024 + 1]),
        dosya("bos.txt", new byte[0]),
        Uri.fromFile(kendi)));
    WebTarafi web = new WebTarafi(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriler));

    JSONArray ogeler = bekleyenler(web);
    // Only two items remain: the small text file with its content, and the large file as type
    // buyuk with its name only; the empty file and the app's own file produce no item.
    assertEquals(2, ogeler.length());
    JSONObject metin = ogeler.getJSONObject(0);
    assertEquals("not.txt", metin.getString("ad"));
    assertEquals("text/plain", metin.getString("mime"));
    assertEquals("selam", new String(Base64.decode(metin.getString("b64"), Base64.DEFAULT), "UTF-8"));
    assertEquals("buyuk", ogeler.getJSONObject(1).getString("tip"));
    assertEquals("film.mp4", ogeler.getJSONObject(1).getString("ad"));
  }
}
