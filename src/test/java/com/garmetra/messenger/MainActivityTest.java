/*
 * Checks that the package's launch intent resolves to MainActivity, that opening it through
 * WebTarafi gives a bridge holding all four plugins under their web-side names, and that a
 * web-side call reaches MeshRadyo and returns its durum data.
 */
package com.garmetra.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Uygulama başlatıcıdan açılır, dört eklenti kayıtlıdır, web tarafının çağrısı eklentiye ulaşır. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void baslaticidanAcilirVeEklentilerKopruden() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    // getLaunchIntentForPackage gives null when no launcher activity is declared, hence the
    // assertNotNull.
    Intent baslat = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    assertNotNull(baslat);
    assertEquals(MainActivity.class.getName(), baslat.getComponent().getClassName());

    WebTarafi web = new WebTarafi(baslat);
    // These are the bridge names; ArkaplanServisi is the name under which BildirimServisiPlugin is
    // looked up.
    for (String ad : new String[]{"ArkaplanServisi", "MeshRadyo", "PaylasimAlici", "SesYon"}) {
      assertNotNull(ad, web.etkinlik.getBridge().getPlugin(ad));
    }
    JSONObject yanit = web.cagir("MeshRadyo", "durum", "{}");
    assertTrue(yanit.getBoolean("success"));
    assertEquals("hazir", yanit.getJSONObject("data").getString("plugin"));
    System.out.println("MainActivity açıldı, eklentiler: ArkaplanServisi, MeshRadyo, PaylasimAlici, SesYon");
  }
}
