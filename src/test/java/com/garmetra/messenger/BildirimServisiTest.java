/*
 * Runs BildirimServisi against the SinyalSunucusu signalling server and connects extra peers as
 * Socket.IO clients that send messages and calls. It checks the notifications the service posts,
 * the events the server records, and the stored preferences. Services are built with Robolectric's
 * ServiceController, and each test waits for the server's baglandi, bilet, mesaj or ayrildi
 * records before it acts, because the connection is asynchronous. Notifications are expected to
 * arrive through the main looper, so the waits idle that looper until the expected notification id
 * appears. kapat destroys every listed service and closes every peer socket, so no connection
 * outlives its test.
 */
package com.garmetra.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import io.socket.client.Socket;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** BildirimServisi, sinyal sunucusunun stand-in'ine karşı (stubs/sinyal). */
@RunWith(RobolectricTestRunner.class)
public class BildirimServisiTest {

  /**
   * Notification ids for message, incoming-call and missed-call notifications, read back from the
   * shadow NotificationManager.
   */
  private static final int MESAJ_ID = 4242;
  private static final int ARAMA_ID = 7777;
  private static final int CEVAPSIZ_ID = 7778;

  /**
   * Services that kapat destroys; a test that destroys one itself removes it first so it is not
   * destroyed twice.
   */
  private final List<ServiceController<BildirimServisi>> servisler = new ArrayList<>();
  private final List<Socket> esler = new ArrayList<>();
  /**
   * Messages delivered to the peer sockets; SinyalSunucusu.es fills this queue and the reject test
   * polls it.
   */
  private final LinkedBlockingQueue<JSONObject> esGelen = new LinkedBlockingQueue<>();
  private Application app;
  private NotificationManager nm;

  @Before
  public void hazirla() throws Exception {
    // The reconnect test calls adres() again after durdur, which is how the server is made
    // reachable again there.
    SinyalSunucusu.adres();
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
  }

  @After
  public void kapat() {
    for (ServiceController<BildirimServisi> c : servisler) c.destroy();
    for (Socket s : esler) s.close();
  }

  private ServiceController<BildirimServisi> baslat(String peerId) throws Exception {
    // The matching baglandi records are counted first so the wait is for one more than before;
    // otherwise an older record from an earlier start for the same peer would end the wait at
    // once.
    int once = SinyalSunucusu.bul("baglandi", "\"" + peerId + "\"").size();
    Intent i = new Intent(app, BildirimServisi.class).putExtra(BildirimServisi.EKSTRA_PEERID, peerId);
    // startCommand with start id 1 delivers the intent that carries the peer id extra.
    ServiceController<BildirimServisi> c =
        Robolectric.buildService(BildirimServisi.class, i).create().startCommand(0, 1);
    servisler.add(c);
    SinyalSunucusu.bekle("baglandi", "\"" + peerId + "\"", once + 1);
    return c;
  }

  private Socket es(String peerId) throws Exception {
    Socket s = SinyalSunucusu.es(peerId, esGelen);
    esler.add(s);
    return s;
  }

  private Notification bildirimBekle(int id) {
    // Idles the main looper repeatedly until the notification with this id exists, then returns
    // it.
    WebTarafi.bekle(ShadowLooper::idleMainLooper, () -> shadowOf(nm).getNotification(id) != null);
    return shadowOf(nm).getNotification(id);
  }

  private static String yazi(Notification n, String anahtar) {
    // String.valueOf turns a missing extra into the text "null" instead of throwing, so a failed
    // assertion shows the absence.
    return String.valueOf(n.extras.getCharSequence(anahtar));
  }

  /** Canlı bir çağrı, önceki iletilerin işlendiğini gösteren işaret olarak. */
  private void isaretBekle(Socket s, String to) throws Exception {
    // The call notification is cancelled first so that only a newly posted one can end the wait.
    nm.cancel(ARAMA_ID);
    SinyalSunucusu.gonder(s, to, "cagri", "sesli");
    bildirimBekle(ARAMA_ID);
  }

  @Test
  public void baslayincaSessizBildirimleBiletAlipYalnizBildirimIcinBaglanir() throws Exception {
    BildirimServisi servis = baslat("veli").get();

    Notification on = shadowOf(servis).getLastForegroundNotification();
    // The foreground notification is expected under id 7341 on the garmetra_baglanti2 channel.
    assertEquals(7341, shadowOf(servis).getLastForegroundNotificationId());
    assertEquals("garmetra_baglanti2", on.getChannelId());
    assertEquals("Uçtan uca şifreli • hattın açık", yazi(on, Notification.EXTRA_TEXT));
    // The peer id is persisted under peerId; the restart test relies on it.
    assertEquals("veli", app.getSharedPreferences("garmetra", Context.MODE_PRIVATE).getString("peerId", null));

    // The service first fetches a ticket (bilet) and then connects with that same token, with
    // notifyOnly recorded as the string "1".
    JSONObject bilet = SinyalSunucusu.bekle("bilet", "\"veli\"", 1);
    JSONObject baglanti = SinyalSunucusu.bekle("baglandi", "\"veli\"", 1);
    assertEquals("1", baglanti.getString("notifyOnly"));
    assertEquals(bilet.getString("token"), baglanti.getString("token"));
  }

  @Test
  public void mesajBildirimiUcSaniyedeBirVeSinyalTipleriSessiz() throws Exception {
    baslat("ayse");
    Socket bora = es("bora");

    // okundu is a signalling type that must not raise a message notification; the call marker
    // afterwards proves it was already handled.
    SinyalSunucusu.gonder(bora, "ayse", "okundu", "");
    isaretBekle(bora, "ayse");
    assertNull(shadowOf(nm).getNotification(MESAJ_ID));

    SinyalSunucusu.gonder(bora, "ayse", "text", "x");
    assertEquals("Yeni mesajın var", yazi(bildirimBekle(MESAJ_ID), Notification.EXTRA_TEXT));

    // The first notification is cancelled, yet a second text sent right away stays silent, which
    // is the one-per-three-seconds limit in the test name.
    nm.cancel(MESAJ_ID);
    SinyalSunucusu.gonder(bora, "ayse", "text", "y");
    isaretBekle(bora, "ayse");
    assertNull(shadowOf(nm).getNotification(MESAJ_ID));
  }

  @Test
  public void cagriTamEkranBildirimiVeReddedilinceCevapsizCagri() throws Exception {
    baslat("cem");
    Socket dilek = es("dilek");

    SinyalSunucusu.gonder(dilek, "cem", "cagri", "sesli");
    // The title is "@" plus the caller id; actions come in the order Reddet then Aç, and the
    // reject test depends on index 0.
    Notification arama = bildirimBekle(ARAMA_ID);
    assertEquals("@dilek", yazi(arama, Notification.EXTRA_TITLE));
    assertEquals("Gelen sesli arama", yazi(arama, Notification.EXTRA_TEXT));
    assertNotNull(arama.fullScreenIntent);
    assertEquals("Reddet", arama.actions[0].title.toString());
    assertEquals("Aç", arama.actions[1].title.toString());

    // A cagri-reddet from the caller replaces the call notification with a missed-call
    // notification naming the caller.
    SinyalSunucusu.gonder(dilek, "cem", "cagri-reddet", "");
    Notification cevapsiz = bildirimBekle(CEVAPSIZ_ID);
    assertNull(shadowOf(nm).getNotification(ARAMA_ID));
    assertEquals("Cevapsız çağrı", yazi(cevapsiz, Notification.EXTRA_TITLE));
    assertEquals("@dilek", yazi(cevapsiz, Notification.EXTRA_TEXT));

    // A goruntulu call gets its own text on the same notification id.
    SinyalSunucusu.gonder(dilek, "cem", "cagri", "goruntulu");
    assertEquals("Gelen görüntülü arama", yazi(bildirimBekle(ARAMA_ID), Notification.EXTRA_TEXT));
  }

  @Test
  public void topluMesajYalnizYeniKimlikVarsaBildirilir() throws Exception {
    Socket emre = es("emre");
    // The message is sent before the service exists; waiting for the mesaj record ensures it is
    // held by the server, and it is delivered once the service connects.
    SinyalSunucusu.gonder(emre, "filiz", "text", "x");
    SinyalSunucusu.bekle("mesaj", "\"to\":\"filiz\"", 1);
    baslat("filiz");
    bildirimBekle(MESAJ_ID);
    // The id of the last notified message is stored under sonBildirilenId and must be positive
    // after a delivery.
    long sonId = app.getSharedPreferences("garmetra", Context.MODE_PRIVATE).getLong("sonBildirilenId", 0);
    assertTrue(sonId > 0);

    // Kuyruktaki mesajın kimliği zaten bildirilmiş olandan büyük değil.
    servisler.remove(0).destroy();
    nm.cancelAll();
    SinyalSunucusu.gonder(emre, "filiz", "text", "y");
    SinyalSunucusu.bekle("mesaj", "\"to\":\"filiz\"", 2);
    // Raising the stored id by 1000 above the last notified one makes the next queued message
    // count as already notified.
    app.getSharedPreferences("garmetra", Context.MODE_PRIVATE).edit()
        .putLong("sonBildirilenId", sonId + 1000).commit();
    baslat("filiz");
    isaretBekle(emre, "filiz");
    assertNull(shadowOf(nm).getNotification(MESAJ_ID));
  }

  @Test
  public void reddetEylemiAramayiKaldirirVeArayanaBildirir() throws Exception {
    ServiceController<BildirimServisi> c = baslat("gul");
    Socket hakan = es("hakan");
    SinyalSunucusu.gonder(hakan, "gul", "cagri", "sesli");
    Notification arama = bildirimBekle(ARAMA_ID);

    // getSavedIntent extracts the intent inside the Reddet PendingIntent; delivering it as start
    // id 2 runs the service's reject path.
    Intent reddet = shadowOf(arama.actions[0].actionIntent).getSavedIntent();
    c.withIntent(reddet).startCommand(0, 2);
    assertNull(shadowOf(nm).getNotification(ARAMA_ID));
    // poll returns null after 10 seconds with nothing received, hence the assertNotNull before the
    // fields are read.
    JSONObject gelen = esGelen.poll(10, TimeUnit.SECONDS);
    assertNotNull(gelen);
    assertEquals("cagri-reddet", gelen.getString("tip"));
    assertEquals("gul", gelen.getString("from"));
  }

  @Test
  public void ikinciBaslatmaOncekiBaglantiyiKapatir() throws Exception {
    // A second startCommand on the same running service must produce a second baglandi record and
    // an ayrildi record for the first connection.
    baslat("kaan").startCommand(0, 2);
    SinyalSunucusu.bekle("baglandi", "\"kaan\"", 2);
    SinyalSunucusu.bekle("ayrildi", "\"kaan\"", 1);
  }

  /** Ana döngüde sıradaki gecikmeli işin kaç ms sonra olduğu; iş yoksa -1. */
  private static long siradakiGecikme() {
    Duration d = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    // A zero duration means nothing is scheduled; otherwise the absolute uptime is turned into a
    // delay, for example a task at 12000 ms with the clock at 7000 ms gives 5000.
    return d.isZero() ? -1 : d.toMillis() - SystemClock.uptimeMillis();
  }

  @Test
  public void kopanBaglantiArtanGecikmeVeYeniBiletleDenenirDurunca() throws Exception {
    ServiceController<BildirimServisi> c = baslat("ilke");
    String ilkBilet = SinyalSunucusu.bekle("baglandi", "\"ilke\"", 1).getString("token");

    // Sunucu düşer: bağlantı kopar, 5 sn sonra denenir; sunucu yokken deneme reddedilir, 10 sn.
    SinyalSunucusu.durdur();
    WebTarafi.bekle(ShadowLooper::idleMainLooper, () -> siradakiGecikme() > 0);
    // The retry delay starts at 5000 ms and doubles to 10000 ms after the failed attempt below.
    assertEquals(5000, siradakiGecikme());
    // Advancing the paused clock by 5 seconds runs the first retry while the server is still down.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    WebTarafi.bekle(ShadowLooper::idleMainLooper, () -> siradakiGecikme() > 0);
    assertEquals(10000, siradakiGecikme());

    SinyalSunucusu.adres();
    // Ten more seconds run the second retry with the server back; the new connection uses a fresh
    // ticket, different from the first and equal to the latest bilet record.
    ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    JSONObject yeni = SinyalSunucusu.bekle("baglandi", "\"ilke\"", 1);
    assertNotEquals(ilkBilet, yeni.getString("token"));
    assertEquals(SinyalSunucusu.bekle("bilet", "\"ilke\"", 1).getString("token"), yeni.getString("token"));

    // The controller is removed from the list before destroy so kapat does not destroy it again;
    // the ayrildi record confirms the disconnect.
    servisler.remove(c);
    c.destroy();
    SinyalSunucusu.bekle("ayrildi", "\"ilke\"", 1);
  }

  @Test
  public void yenidenBaslatilincaKayitliKimlikleBaglanir() throws Exception {
    baslat("jale");
    servisler.remove(0).destroy();
    SinyalSunucusu.bekle("ayrildi", "\"jale\"", 1);

    ServiceController<BildirimServisi> c = Robolectric.buildService(BildirimServisi.class).create();
    servisler.add(c);
    // onStartCommand is called directly with a null intent, which has no peerId extra, so the
    // second baglandi record proves the service used the peer id stored by the earlier start.
    c.get().onStartCommand(null, 0, 2);
    SinyalSunucusu.bekle("baglandi", "\"jale\"", 2);
  }
}
