/*
 * Exercises MeshRadyo on Robolectric's Bluetooth shadows. A custom advertiser shadow records what
 * is advertised, the GATT server shadow injects inbox writes from made-up remote devices, and a
 * wrapped GATT client callback paces outgoing writes one at a time. hazirla enables the adapter
 * and grants the three BLUETOOTH_SCAN, ADVERTISE and CONNECT permissions before each test, and
 * each test opens its own WebTarafi activity. Inbox data travels as frames of a four-byte
 * big-endian length followed by the payload; baslik builds these frames, and the plugin must
 * reassemble them per device before it emits zarfAlindi. The tests read the plugin's private
 * gattServer field by reflection, so renaming that field breaks them.
 */
package com.garmetra.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

/** MeshRadyo, Robolectric'in Bluetooth gölgeleri radyo yerine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeshRadyoTest.Reklam.class)
public class MeshRadyoTest {

  /** Robolectric'in reklamcısı tarama yanıtlı startAdvertising'i kaydetmez; bu gölge kaydeder. */
  @Implements(BluetoothLeAdvertiser.class)
  public static class Reklam extends ShadowBluetoothLeAdvertiser {
    /**
     * Static because Robolectric creates the shadow instances; hazirla resets only geriCagri, so
     * tests read veri and taramaYaniti right after their own baslat.
     */
    static AdvertiseData veri;
    static AdvertiseData taramaYaniti;
    static AdvertiseCallback geriCagri;

    /**
     * Records the advertisement and scan response without starting anything; cb is never called
     * back.
     */
    @Implementation
    protected void startAdvertising(AdvertiseSettings ayar, AdvertiseData v, AdvertiseData y,
        AdvertiseCallback cb) {
      veri = v;
      taramaYaniti = y;
      geriCagri = cb;
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback cb) {
      // geriCagri is cleared only for the same callback, so a null afterwards shows the plugin
      // stopped advertising with the callback it started with.
      if (cb == geriCagri) geriCagri = null;
    }
  }

  private static final String[] IZINLER = {Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
  /**
   * The service and inbox characteristic UUIDs expected from the plugin; the tests build matching
   * GATT services and scan records from them.
   */
  private static final UUID SERVIS = UUID.fromString("7e510000-c0de-4b9a-9c0f-1a2b3c4d5e6f");
  private static final UUID INBOX = UUID.fromString("7e510001-c0de-4b9a-9c0f-1a2b3c4d5e6f");

  private Application app;
  private BluetoothAdapter adapter;

  @Before
  public void hazirla() {
    app = RuntimeEnvironment.getApplication();
    adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(app).grantPermissions(IZINLER);
    Reklam.geriCagri = null;
  }

  /** Sistemin izin penceresine kullanıcının yanıtı. */
  private void izinYaniti(WebTarafi web, boolean ver, String... izinler) {
    // Waits until the plugin launches the permission request activity, checks that exactly the
    // expected names were requested, and grants them first when ver is true so that the plugin's
    // later permission check sees the grant.
    ShadowActivity etkinlik = shadowOf(web.etkinlik);
    WebTarafi.bekle(() -> {}, () -> etkinlik.peekNextStartedActivityForResult() != null);
    Intent istek = etkinlik.getNextStartedActivityForResult().intent;
    assertEquals(Set.of(izinler), Set.of(istek.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
    if (ver) shadowOf(app).grantPermissions(izinler);
    int[] sonuc = new int[izinler.length];
    Arrays.fill(sonuc, ver ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The result uses the platform's permission-request extras, with one GRANTED or DENIED code
    // per name.
    etkinlik.receiveResult(istek, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", izinler)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", sonuc));
  }

  /** Radyoyu başlatır; zarfAlindi dinleyicisinin callbackId'si. */
  private static String zarfDinleyerekBaslat(WebTarafi web) throws Exception {
    // The listener is registered before baslat so no zarfAlindi event can be missed.
    String olay = web.dinle("MeshRadyo", "zarfAlindi");
    veri(web.cagir("MeshRadyo", "baslat", "{\"peerId\":\"ali\"}"));
    return olay;
  }

  private static JSONObject veri(JSONObject yanit) throws Exception {
    // The whole response is the assertion message, so a failure shows the error the plugin
    // returned.
    assertTrue(yanit.toString(), yanit.getBoolean("success"));
    return yanit.getJSONObject("data");
  }

  private static String hata(JSONObject yanit) throws Exception {
    assertFalse(yanit.getBoolean("success"));
    return yanit.getJSONObject("error").getString("message");
  }

  private static BluetoothGattServer sunucu(WebTarafi web) throws Exception {
    // Reads the private gattServer field from the live plugin instance behind the bridge's handle.
    Field f = MeshRadyo.class.getDeclaredField("gattServer");
    f.setAccessible(true);
    return (BluetoothGattServer) f.get(web.etkinlik.getBridge().getPlugin("MeshRadyo").getInstance());
  }

  /** Cihazdan inbox'a bir yazma (yanıt isteyerek). */
  private static void yaz(BluetoothGattServer s, String cihaz, byte[] deger) {
    BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
    BluetoothGattCharacteristic inbox = new BluetoothGattCharacteristic(INBOX,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    // Simulates a write request with request id 1, not prepared, response needed, offset 0; the
    // tests count the plugin's responses through getResponses.
    shadowOf(s).notifyOnCharacteristicWriteRequest(a.getRemoteDevice(cihaz), 1, inbox, false, true, 0, deger);
  }

  /**
   * n is the declared payload length and may exceed govde, in which case the rest arrives in later
   * writes; for example n = 5 with "mer" gives the bytes 0, 0, 0, 5, 'm', 'e', 'r'.
   */
  private static byte[] baslik(int n, String govde) {
    byte[] g = govde.getBytes(StandardCharsets.UTF_8);
    byte[] c = new byte[4 + g.length];
    c[0] = (byte) (n >>> 24); c[1] = (byte) (n >>> 16); c[2] = (byte) (n >>> 8); c[3] = (byte) n;
    System.arraycopy(g, 0, c, 4, g.length);
    return c;
  }

  @Test
  public void durumRadyonunHaliniVerir() throws Exception {
    // The adapter is disabled before durum so bluetoothAcik starts false; apiSeviyesi is asserted
    // as 35, so the test depends on the SDK level Robolectric runs with.
    shadowOf(adapter).setEnabled(false);
    WebTarafi web = new WebTarafi(null);
    JSONObject d = veri(web.cagir("MeshRadyo", "durum", "{}"));
    assertEquals("hazir", d.getString("plugin"));
    assertEquals(35, d.getInt("apiSeviyesi"));
    assertFalse(d.getBoolean("bluetoothAcik"));
    assertFalse(d.getBoolean("calisiyor"));

    shadowOf(adapter).setEnabled(true);
    veri(web.cagir("MeshRadyo", "baslat", "{\"peerId\":\"ali\"}"));
    d = veri(web.cagir("MeshRadyo", "durum", "{}"));
    assertTrue(d.getBoolean("bluetoothAcik"));
    assertTrue(d.getBoolean("calisiyor"));
  }

  @Test
  public void baslatIzinIsterReddedilirseVeKapaliysaReddeder() throws Exception {
    WebTarafi web = new WebTarafi(null);
    // A missing peerId is rejected before any permission check.
    assertEquals("peerId gerekli", hata(web.cagir("MeshRadyo", "baslat", "{}")));

    shadowOf(app).denyPermissions(IZINLER);
    // gonder returns a call id without waiting, because the reply comes only after the permission
    // dialog is answered.
    String no = web.gonder("MeshRadyo", "baslat", "{\"peerId\":\"ali\"}");
    izinYaniti(web, false, IZINLER);
    web.bekle(() -> !web.iletiler(no).isEmpty());
    assertEquals("BLE izni verilmedi", hata(web.iletiler(no).get(0)));

    // The same call succeeds once the permissions are granted in the dialog.
    String no2 = web.gonder("MeshRadyo", "baslat", "{\"peerId\":\"ali\"}");
    izinYaniti(web, true, IZINLER);
    web.bekle(() -> !web.iletiler(no2).isEmpty());
    assertTrue(veri(web.iletiler(no2).get(0)).getBoolean("calisiyor"));

    // durdur runs first so the radio is not already running; with permissions present but the
    // adapter off, baslat is rejected with "Bluetooth kapalı".
    web.cagir("MeshRadyo", "durdur", "{}");
    shadowOf(adapter).setEnabled(false);
    assertEquals("Bluetooth kapalı", hata(web.cagir("MeshRadyo", "baslat", "{\"peerId\":\"ali\"}")));
  }

  @Test
  public void android11veOncesindeKonumIzniIster() throws Exception {
    WebTarafi web = new WebTarafi(null);
    // With SDK_INT forced to R (API 30), the request must contain only ACCESS_FINE_LOCATION, which
    // izinYaniti asserts as an exact set.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    String no = web.gonder("MeshRadyo", "baslat", "{\"peerId\":\"ali\"}");
    izinYaniti(web, false, Manifest.permission.ACCESS_FINE_LOCATION);
    web.bekle(() -> !web.iletiler(no).isEmpty());
    assertEquals("BLE izni verilmedi", hata(web.iletiler(no).get(0)));
  }

  @Test
  public void baslatReklamVeTaramaYaparBulunanEsiBildirir() throws Exception {
    WebTarafi web = new WebTarafi(null);
    String olay = web.dinle("MeshRadyo", "cihazBulundu");
    // A 30-character peerId: the advertisement carries the service UUID, and the scan response
    // carries only the first 24 bytes of the id under manufacturer key 0xFFFF.
    veri(web.cagir("MeshRadyo", "baslat", "{\"peerId\":\"" + "x".repeat(30) + "\"}"));

    assertEquals(List.of(new ParcelUuid(SERVIS)), Reklam.veri.getServiceUuids());
    assertEquals("x".repeat(24), new String(
        Reklam.taramaYaniti.getManufacturerSpecificData().get(0xFFFF), StandardCharsets.UTF_8));
    List<ScanCallback> taramalar = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    assertEquals(1, taramalar.size());

    // Öteki eşin reklamı: servis UUID'si ve üretici verisinde (0xFFFF) peerId "veli".
    ByteArrayOutputStream kayit = new ByteArrayOutputStream();
    // BLE AD structure: length 17 covers the type byte 0x07 (complete list of 128-bit service
    // UUIDs) plus the 16 UUID bytes.
    kayit.write(new byte[]{17, 0x07});
    byte[] uuid = new byte[16];
    long alt = SERVIS.getLeastSignificantBits(), ust = SERVIS.getMostSignificantBits();
    // The UUID goes over the air little-endian: the low 8 bytes first, each starting with its
    // lowest byte.
    for (int i = 0; i < 8; i++) { uuid[i] = (byte) (alt >>> (8 * i)); uuid[8 + i] = (byte) (ust >>> (8 * i)); }
    kayit.write(uuid);
    // Length 7 covers type 0xFF (manufacturer data), the two-byte key 0xFFFF and the four bytes of
    // the peer id.
    kayit.write(new byte[]{7, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 'v', 'e', 'l', 'i'});
    BluetoothDevice cihaz = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
    ScanRecord sr = ScanRecord.parseFromBytes(kayit.toByteArray());
    // The scan result, with RSSI -60 and timestamp 0, is handed straight to the plugin's
    // registered callback.
    taramalar.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(cihaz, sr, -60, 0));
    JSONObject bulunan = web.olaylar(olay, 1).get(0);
    assertEquals("veli", bulunan.getString("peerId"));
    assertEquals(-60, bulunan.getInt("rssi"));
    assertEquals("AA:BB:CC:DD:EE:01", bulunan.getString("adres"));
  }

  @Test
  public void zarfGonderCerceveyiParcalarHalindeTekTekYazarKarsiTarafAlir() throws Exception {
    WebTarafi alici = new WebTarafi(null);
    String olay = zarfDinleyerekBaslat(alici);
    BluetoothGattServer s = sunucu(alici);

    WebTarafi gonderen = new WebTarafi(null);
    // A missing payload is rejected with "adres+payload gerekli".
    assertEquals("adres+payload gerekli", hata(gonderen.cagir("MeshRadyo", "zarfGonder", "{\"adres\":\"AA:BB:CC:DD:EE:02\"}")));
    // ş takes two UTF-8 bytes, so each repeat is 13 characters but 14 bytes: 8 repeats give 112
    // bytes, a 116-byte frame and (116 + 19) / 20 = 6 chunks.
    String payload = "şifreli zarf ".repeat(8);
    veri(gonderen.cagir("MeshRadyo", "zarfGonder",
        "{\"adres\":\"AA:BB:CC:DD:EE:02\",\"payload\":\"" + payload + "\"}"));

    BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).getBluetoothGatts().get(0);
    BluetoothGattCallback asil = shadowOf(gatt).getGattCallback();
    List<byte[]> parcalar = new ArrayList<>();
    Runnable[] bekleyen = new Runnable[1];
    // The wrapper forwards every callback but reports an MTU of 23, which leaves 20 bytes per
    // write, and holds back each write completion so the test controls pacing.
    shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
      @Override public void onConnectionStateChange(BluetoothGatt g, int st, int yeni) {
        asil.onConnectionStateChange(g, st, yeni);
      }
      @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) {
        asil.onMtuChanged(g, 23, st); // MTU büyümedi: parça başına 20 bayt
      }
      @Override public void onServicesDiscovered(BluetoothGatt g, int st) {
        asil.onServicesDiscovered(g, st);
      }
      @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
        // Fails if the plugin issues a write before the previous write has completed.
        assertTrue("önceki yazma bitmeden yeni yazma", bekleyen[0] == null);
        parcalar.add(c.getValue().clone());
        bekleyen[0] = () -> asil.onCharacteristicWrite(g, c, st);
      }
    });
    // The discoverable service with an inbox characteristic must exist before the connection is
    // signalled, since discovery follows the connection.
    BluetoothGattService svc = new BluetoothGattService(SERVIS, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    svc.addCharacteristic(new BluetoothGattCharacteristic(INBOX,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    shadowOf(gatt).addDiscoverableService(svc);
    shadowOf(gatt).notifyConnection("AA:BB:CC:DD:EE:02");

    // Each captured chunk is written into the receiver's server from a third address, then the
    // held completion runs, which lets the plugin send the next chunk; the loop ends when no write
    // is pending.
    while (bekleyen[0] != null) {
      Runnable r = bekleyen[0];
      bekleyen[0] = null;
      yaz(s, "AA:BB:CC:DD:EE:03", parcalar.get(parcalar.size() - 1));
      r.run();
    }
    // After the last chunk, the plugin must have closed the client connection.
    assertTrue(shadowOf(gatt).isClosed());

    byte[] yuk = payload.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream hepsi = new ByteArrayOutputStream();
    for (byte[] p : parcalar) {
      // Every chunk fits in 20 bytes, their concatenation equals the whole frame, and the server
      // answered each write.
      assertTrue(p.length <= 20);
      hepsi.write(p);
    }
    assertArrayEquals(baslik(yuk.length, payload), hepsi.toByteArray());
    assertEquals((yuk.length + 4 + 19) / 20, parcalar.size());
    assertEquals(parcalar.size(), shadowOf(s).getResponses().size());

    JSONObject alinan = alici.olaylar(olay, 1).get(0);
    assertEquals(payload, alinan.getString("payload"));
    // kaynakAdres is the address that wrote into the inbox, not the address the sender targeted.
    assertEquals("AA:BB:CC:DD:EE:03", alinan.getString("kaynakAdres"));
  }

  @Test
  public void inboxCercevelerCihazBasinaToplanirBozukUzunlukYoksayilir() throws Exception {
    WebTarafi web = new WebTarafi(null);
    String olay = zarfDinleyerekBaslat(web);
    BluetoothGattServer s = sunucu(web);
    String d1 = "AA:BB:CC:DD:EE:11", d2 = "AA:BB:CC:DD:EE:12";

    yaz(s, d1, baslik(0, ""));          // sıfır uzunluk: yok sayılır
    yaz(s, d1, baslik(262145, "x"));    // 256 KiB'den büyük: yok sayılır
    // Two devices interleave partial frames; buffers must be kept per address, so device 1
    // completes "merha" with "ha" and device 2 completes "abc" with "c".
    yaz(s, d1, baslik(5, "mer"));
    yaz(s, d2, baslik(3, "ab"));
    yaz(s, d1, "ha".getBytes(StandardCharsets.UTF_8));
    yaz(s, d2, "c".getBytes(StandardCharsets.UTF_8));
    // All six writes are answered, including the two ignored ones.
    assertEquals(6, shadowOf(s).getResponses().size());

    // Device 1's frame completes first, so the events arrive in that order.
    List<JSONObject> alinan = web.olaylar(olay, 2);
    assertEquals(2, alinan.size());
    JSONObject ilk = alinan.get(0), ikinci = alinan.get(1);
    assertEquals("merha", ilk.getString("payload"));
    assertEquals(d1, ilk.getString("kaynakAdres"));
    assertEquals("abc", ikinci.getString("payload"));
    assertEquals(d2, ikinci.getString("kaynakAdres"));

    // Çerçevenin ortasında bağlantı koparsa yarım çerçeve atılır.
    yaz(s, d1, baslik(6, "yar"));
    shadowOf(s).notifyDisconnection(adapter.getRemoteDevice(d1));
    yaz(s, d1, baslik(4, "yeni"));
    // The third event is "yeni", which shows the disconnect emptied device 1's buffer.
    assertEquals("yeni", web.olaylar(olay, 3).get(2).getString("payload"));
  }

  @Test
  public void durdurReklamTaramaVeSunucuyuKapatirYarimCerceveyiAtar() throws Exception {
    WebTarafi web = new WebTarafi(null);
    String olay = zarfDinleyerekBaslat(web);
    BluetoothGattServer s = sunucu(web);
    // The frame declares 6 bytes but only "yar" (3 bytes) arrives, so it is still pending when
    // durdur runs.
    yaz(s, "AA:BB:CC:DD:EE:21", baslik(6, "yar"));

    // durdur must close the server, stop advertising with the registered callback and remove the
    // scan callback.
    assertFalse(veri(web.cagir("MeshRadyo", "durdur", "{}")).getBoolean("calisiyor"));
    assertTrue(shadowOf(s).isClosed());
    assertEquals(null, Reklam.geriCagri);
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

    veri(web.cagir("MeshRadyo", "baslat", "{\"peerId\":\"ali\"}"));
    BluetoothGattServer yeni = sunucu(web);
    // "ım" is exactly the 3 missing bytes, so if the old buffer had survived the restart the first
    // event would be "yarım"; getting "ok" shows it was dropped.
    yaz(yeni, "AA:BB:CC:DD:EE:21", "ım".getBytes(StandardCharsets.UTF_8));
    yaz(yeni, "AA:BB:CC:DD:EE:21", baslik(2, "ok"));
    assertEquals("ok", web.olaylar(olay, 1).get(0).getString("payload"));
  }
}
