/*
 * Drives the ArkaplanServisi plugin the way the web side would, through a WebTarafi opened without
 * a launch intent, and checks the Android effects Robolectric records: services started or stopped
 * on the application, activities launched, and the garmetra shared preferences. Each test calls a
 * plugin method by name with a JSON options string, then reads the success flag, the data object
 * or the error message from the returned JSON. The last test narrows which settings activities
 * resolve, to show that each settings call falls back to a general screen.
 */
package com.garmetra.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ArkaplanServisi eklentisi (BildirimServisiPlugin), web tarafının çağırdığı gibi. */
@RunWith(RobolectricTestRunner.class)
public class ArkaplanServisiTest {

  private Application app;
  private WebTarafi web;

  @Before
  public void ac() {
    app = RuntimeEnvironment.getApplication();
    web = new WebTarafi(null);
  }

  /**
   * Every call goes to the plugin registered on the bridge as ArkaplanServisi; yontem is the
   * method name and secenekler is its JSON options.
   */
  private JSONObject cagir(String yontem, String secenekler) {
    return web.cagir("ArkaplanServisi", yontem, secenekler);
  }

  @Test
  public void baslatServisiPeerIdIleBaslatirBosuReddeder() throws Exception {
    assertTrue(cagir("baslat", "{\"peerId\":\"ali\"}").getBoolean("success"));
    // A successful start must have queued a service intent aimed at BildirimServisi that carries
    // the peer id as the peerId extra.
    Intent servis = shadowOf(app).getNextStartedService();
    assertEquals(BildirimServisi.class.getName(), servis.getComponent().getClassName());
    assertEquals("ali", servis.getStringExtra("peerId"));

    // An empty peerId is rejected with "peerId yok", and the null check below shows that no second
    // service start was queued.
    JSONObject bos = cagir("baslat", "{\"peerId\":\"\"}");
    assertFalse(bos.getBoolean("success"));
    assertEquals("peerId yok", bos.getJSONObject("error").getString("message"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void durdurVeKimlikTemizleServisiDurdurur() throws Exception {
    assertTrue(cagir("durdur", "{}").getBoolean("success"));
    assertEquals(BildirimServisi.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());

    // commit writes synchronously, so the key is in place before kimlikTemizle runs.
    app.getSharedPreferences("garmetra", Context.MODE_PRIVATE).edit().putString("peerId", "ali").commit();
    // kimlikTemizle both removes the stored peerId key and stops the service, so it is checked on
    // both counts.
    assertTrue(cagir("kimlikTemizle", "{}").getBoolean("success"));
    assertFalse(app.getSharedPreferences("garmetra", Context.MODE_PRIVATE).contains("peerId"));
    assertEquals(BildirimServisi.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void tamEkranIzniVePilDurumuSorulur() throws Exception {
    assertTrue(cagir("tamEkranIzniVarMi", "{}").getJSONObject("data").has("izin"));
    // muaf follows PowerManager's battery-optimization exemption for this package: false by
    // default, and true once the shadow marks the package as ignoring optimizations.
    assertFalse(cagir("piliDurumu", "{}").getJSONObject("data").getBoolean("muaf"));
    shadowOf(app.getSystemService(PowerManager.class))
        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    assertTrue(cagir("piliDurumu", "{}").getJSONObject("data").getBoolean("muaf"));
  }

  @Test
  public void ayarEkranlariAcilirAcilamayincaGenelAyaraDusulur() throws Exception {
    // The specific settings screens are expected to carry a "package:" data URI for this app.
    String paket = "package:" + app.getPackageName();
    // Activities are not checked yet, so each call opens its specific screen: full-screen-intent
    // management, the channel settings for garmetra_mesaj, and the battery-exemption request.
    cagir("tamEkranIzniAc", "{}");
    Intent acilan = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, acilan.getAction());
    assertEquals(paket, acilan.getDataString());
    cagir("sesAyarlariAc", "{}");
    acilan = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, acilan.getAction());
    assertEquals("garmetra_mesaj", acilan.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    cagir("piliOptimizeKapat", "{}");
    acilan = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, acilan.getAction());
    assertEquals(paket, acilan.getDataString());

    // Yalnız genel ayar ekranları açılabilen bir cihaz.
    shadowOf(app).checkActivities(true);
    // Only these two general actions are made resolvable, each backed by a made-up settings
    // activity.
    for (String eylem : new String[]{Settings.ACTION_APP_NOTIFICATION_SETTINGS,
        Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}) {
      ResolveInfo ri = new ResolveInfo();
      ri.activityInfo = new android.content.pm.ActivityInfo();
      ri.activityInfo.packageName = "com.android.settings";
      ri.activityInfo.name = "Ayarlar";
      shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(eylem), ri);
    }
    // Pairs of method name and expected fallback action; both full-screen and sound settings fall
    // back to the app's notification settings.
    for (String[] beklenen : new String[][]{
        {"tamEkranIzniAc", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
        {"sesAyarlariAc", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
        {"piliOptimizeKapat", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}}) {
      // The call still reports success when it falls back to the general screen.
      assertTrue(cagir(beklenen[0], "{}").getBoolean("success"));
      assertEquals(beklenen[1], shadowOf(app).getNextStartedActivity().getAction());
    }
  }
}
