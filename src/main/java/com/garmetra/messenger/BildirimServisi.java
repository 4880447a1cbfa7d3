package com.garmetra.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Garmetra'ın arka plan servisi.
 *
 * Ön plan servisi olarak sinyal sunucusuna "notifyOnly" bağlantısıyla bağlı kalır.
 * Mesaj içeriği okunmaz; yalnızca gelen olayın tipine bakılır:
 *   - normal mesaj → "Yeni mesajın var" bildirimi,
 *   - "cagri"      → yüksek öncelikli, tam ekran gelen arama bildirimi,
 *   - "cagri-reddet" → arama bildirimi kaldırılır, cevapsız çağrı bildirimi gösterilir.
 * Bağlantı koparsa üstel geri çekilmeyle yeniden bağlanılır.
 */
public class BildirimServisi extends Service {

  /**
   * The origin for both the token request and the Socket.IO connection; the token path is appended
   * to it. The "garmetra.sinyal" system property points it elsewhere (e.g. a server on this machine).
   */
  private static final String BASE = System.getProperty("garmetra.sinyal", "https://signal.service.example");
  /**
   * A channel's importance and sound are fixed once the channel exists, so changing them takes a
   * new ID; this one replaces "garmetra_baglanti", which kanallariKur deletes.
   */
  private static final String KANAL_SERVIS = "garmetra_baglanti2"; // sessiz bağlantı kanalı
  private static final String KANAL_MESAJ = "garmetra_mesaj";      // yüksek önem
  private static final String KANAL_CAGRI = "garmetra_cagri";      // yüksek önem
  private static final int SERVIS_ID = 7341;
  private static final int MESAJ_ID = 4242;
  private static final int ARAMA_ID = 7777;
  private static final int CEVAPSIZ_ID = 7778;
  public static final String EYLEM_REDDET = "com.garmetra.messenger.CAGRI_REDDET";
  public static final String EKSTRA_PEERID = "peerId";
  public static final String EKSTRA_ARAYAN = "arayan";

  // Bildirilmiş en büyük mesaj kimliği; aynı mesajlar için tekrar bildirim gösterilmez.
  private static final String PREFS = "garmetra";
  /**
   * Holds the largest batch message id already notified, compared in yeniVarMi.
   */
  private static final String ANAHTAR_SON_ID = "sonBildirilenId";

  // İki mesaj bildirimi arasındaki asgari süre. İlk bildirim anında gösterilir.
  private static final long BILDIRIM_ARALIK_MS = 3000L;

  private Socket socket;
  private Handler handler;
  private String peerId = "";
  /**
   * Volatile because it is set on the main thread and read on the connection thread started by
   * baglan.
   */
  private volatile boolean durduruldu = false;
  private volatile String sonCagiran = null;  // cevapsız çağrı bildirimi için son arayan
  /**
   * Counts failed attempts since the last successful connect; yenidenDene turns it into a delay.
   */
  private int backoff = 0;
  private long sonMesajBildirim = 0; // debounce (bildirim spam'ı olmasın)

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    handler = new Handler(Looper.getMainLooper());
    kanallariKur();
  }

  /**
   * Two intents reach here: the "Reddet" action from the call notification, and a start carrying
   * peerId from the plugin. Every path returns START_STICKY.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // "Reddet" eylemi servise geldi: arama bildirimini kapat, bağlıysak arayana
    // "cagri-reddet" mesajı gönder.
    if (intent != null && EYLEM_REDDET.equals(intent.getAction())) {
      aramaBildiriminiKaldir();
      cagriyiReddet(intent.getStringExtra(EKSTRA_ARAYAN));
      return START_STICKY;
    }
    // 1) JS'in verdiği peerId'yi al.
    if (intent != null && intent.getStringExtra(EKSTRA_PEERID) != null) {
      peerId = intent.getStringExtra(EKSTRA_PEERID);
    } else if (peerId == null || peerId.isEmpty()) {
      // Sistem yeniden başlattıysa (null intent) kayıtlı peerId ile devam edilir.
      peerId = getSharedPreferences(PREFS, MODE_PRIVATE).getString(EKSTRA_PEERID, "");
    }
    // 2) peerId'yi SharedPreferences'e yedekle.
    if (peerId != null && !peerId.isEmpty()) {
      try { this.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(EKSTRA_PEERID, peerId).apply(); }
      catch (Exception ignored) {}
    }

    // With startForegroundService the service must call startForeground soon after starting, so
    // this runs before the empty-peerId early return.
    onPlanaGec(); // peerId yoksa bile ön plana geç
    durduruldu = false;
    // A fresh start begins the retry delay again at 5 s.
    backoff = 0;

    if (peerId == null || peerId.isEmpty()) {
      // peerId yoksa bağlanılmaz; servis ön planda kalır
      return START_STICKY;
    }
    baglan();
    return START_STICKY; // servis öldürülse sistem geri başlatsın
  }

  @Override public void onDestroy() {
    durduruldu = true;
    kapat();
    super.onDestroy();
  }

  // ----- kanallar -----
  private void kanallariKur() {
    // Channels exist only from API 26; below that, the priorities set on each notification apply.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Eski bağlantı kanalını sil.
    nm.deleteNotificationChannel("garmetra_baglanti");
    // Bağlantı: en düşük önem, rozet yok.
    NotificationChannel kanal = new NotificationChannel(KANAL_SERVIS, "Bağlantı",
        NotificationManager.IMPORTANCE_MIN);
    kanal.setShowBadge(false);
    kanal.setDescription("Mesajların için arka planda bağlı kalır — en aza indirilmiş");
    nm.createNotificationChannel(kanal);

    // Mesaj: yüksek önem.
    NotificationChannel msj = new NotificationChannel(KANAL_MESAJ, "Mesajlar",
        NotificationManager.IMPORTANCE_HIGH);
    nm.createNotificationChannel(msj);

    // Çağrı: yüksek önem, kilit ekranında görünür.
    NotificationChannel cag = new NotificationChannel(KANAL_CAGRI, "Gelen aramalar",
        NotificationManager.IMPORTANCE_HIGH);
    cag.setDescription("Seni arayan oldu\u011funda \u00e7alar");
    cag.setShowBadge(false);
    cag.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    // Zil sesi; yoksa varsayılan bildirim sesi.
    Uri zil = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    if (zil == null) zil = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    if (zil != null) {
      cag.setSound(zil, new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
    }
    cag.enableVibration(true);
    // A 0 ms delay, then five 700 ms buzzes with four 800 ms gaps in between, about 6.7 s in all.
    cag.setVibrationPattern(new long[]{0, 700, 800, 700, 800, 700, 800, 700, 800, 700}); // arama boyunca titreşim
    cag.enableLights(true);
    nm.createNotificationChannel(cag);
  }

  /**
   * Every caller gets the same PendingIntent (request code 0, FLAG_UPDATE_CURRENT). FLAG_IMMUTABLE
   * is required for PendingIntents on API 31 and above.
   */
  private PendingIntent acilisIntent() {
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(this, 0, launch, flags);
  }

  private Notification servisBildirimi() {
    return new NotificationCompat.Builder(this, KANAL_SERVIS)
        .setContentTitle("Garmetra")
        .setContentText("Uçtan uca şifreli • hattın açık")
        .setSmallIcon(R.drawable.ic_bildirim)
        .setOngoing(true)                       // süreklidir, kaydırarak silinemez
        .setContentIntent(acilisIntent())       // dokununca uygulama açılır
        .setPriority(Notification.PRIORITY_MIN)
        .build();
  }

  /**
   * Picks the service type by API level. If the typed call throws, the untyped one is tried, and a
   * failure there is ignored.
   */
  private void onPlanaGec() {
    Notification bildirim = servisBildirimi();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(SERVIS_ID, bildirim, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(SERVIS_ID, bildirim, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(SERVIS_ID, bildirim);
      }
    } catch (Exception ex) {
      // tipli başlatma başarısızsa tipsiz dene
      try { startForeground(SERVIS_ID, bildirim); } catch (Exception ignored) {}
    }
  }

  // ----- socket (notifyOnly bağlantısı) -----
  private void baglan() {
    // Each call opens a new Socket, closing the one before it. The token request blocks, so it runs
    // on its own thread.
    if (durduruldu) return;
    // Bilet arka plan thread'inde alınır — ana thread IO ile bloklanmaz.
    // Bilet alınamazsa (token = "") yine bağlanılır; bağlantı reddedilirse
    // yenidenDene() geri çekilerek daha sonra yeniden bilet alır.
    new Thread(() -> {
      String token = biletAl(peerId);
      if (durduruldu) return; // bu arada durduruldu mu
      try {
        IO.Options o = new IO.Options();
        // WebSocket only, with no polling fallback.
        o.transports = new String[]{"websocket"};
        o.reconnection = false; // geri çekilmeyi biz yönetiyoruz
        o.timeout = 15000;
        Map<String, String> auth = new HashMap<>();
        auth.put("peerId", peerId);
        auth.put("notifyOnly", "1"); // yalnız bildirim bağlantısı
        auth.put("token", token);
        o.auth = auth;
        Socket yeni = IO.socket(BASE, o);
        // Stored before connect so cagriyiReddet and kapatSocket can reach this socket while it is
        // still connecting. A socket from an earlier start is closed first.
        kapatSocket();
        socket = yeni;

        // Şifreli mesaj geldi; içerik okunmaz, yalnız tipe göre davranılır.
        yeni.on("mesaj", (Object... args) -> {
          // A missing "tip", or a payload that is not a JSONObject, counts as a normal message.
          String tip = "text";
          try {
            if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
              tip = ((JSONObject) args[0]).optString("tip", "text");
            }
          } catch (Exception ignored) {}
          if ("cagri-reddet".equals(tip)) {
            // Arama bitti: arama bildirimini kaldır, cevapsız çağrı bildir.
            aramaBildiriminiKaldir();
            String gonderen = "";
            try {
              if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
                gonderen = ((JSONObject) args[0]).optString("from", "");
              }
            } catch (Exception ignored) {}
            // Önce son arayanı, yoksa mesajdaki göndereni kullan.
            if (sonCagiran != null && !sonCagiran.isEmpty()) {
              cevapsizBildir(sonCagiran);
            } else if (!gonderen.isEmpty()) {
              cevapsizBildir(gonderen);
            }
            // Cleared so a later reject does not report the same caller again.
            sonCagiran = null;
            return; // bu tip için mesaj bildirimi gösterilmez
          }
          // diğer sinyal tipleri mesaj değil — bildirim üretme:
          if ("okundu".equals(tip) || "sil".equals(tip) || "duzenle".equals(tip) ||
              "iletilemedi".equals(tip) || "ratchet-reset".equals(tip) ||
              "tanisma".equals(tip) || "kimlik-degisti".equals(tip)) {
            return;
          }
          // Any tip not handled above, unknown ones included, produces either a call or a message
          // notification.
          if ("cagri".equals(tip)) {
            // Gelen arama: tam ekran arama bildirimi.
            aramaBildir(args != null && args.length > 0 ? args[0] : null);
          } else {
            // Normal mesaj.
            mesajBildir();
          }
        });
        // Toplu mesajlar: yalnız daha önce bildirilmemiş kimlik varsa bildir.
        yeni.on("mesaj-batch", (Object... args) -> {
          try {
            if (args == null || args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONArray arr = ((JSONObject) args[0]).optJSONArray("mesajlar");
            // An empty or missing "mesajlar" array gives no notification.
            if (arr != null && arr.length() > 0) {
              if (yeniVarMi(arr)) mesajBildir();
            }
          } catch (Exception ignored) {}
        });
        yeni.on("connect", (Object... a) -> { backoff = 0; });
        // A lost connection and a failed attempt both go through the same delayed retry.
        yeni.on("disconnect", (Object... a) -> yenidenDene());
        yeni.on("connect_error", (Object... a) -> yenidenDene());
        yeni.connect();
        // Servis bu arada yok edildiyse onDestroy bu soketi göremedi; burada kapatılır.
        if (durduruldu) kapatSocket();
      } catch (Exception ex) {
        yenidenDene();
      }
    }).start();
  }

  /**
   * Delay is min(60 s, 5 s × 2^min(backoff, 4)). Attempts 0..3 wait 5, 10, 20 and 40 s; from
   * attempt 4 on, 80 s is capped to 60 s.
   */
  private void yenidenDene() {
    if (durduruldu) return;
    // The old socket is torn down before the next attempt is scheduled.
    kapatSocket();
    long bekle = Math.min(60000L, 5000L * (1L << Math.min(backoff, 4)));
    backoff++;
    // Posted on the main looper; baglan moves the network work to a new thread.
    handler.postDelayed(this::baglan, bekle);
  }

  private void kapatSocket() {
    if (socket != null) {
      // off() runs first and removes every listener, so the "disconnect" caused by close does not
      // call yenidenDene again.
      try { socket.off(); socket.disconnect(); socket.close(); } catch (Exception ignored) {}
      socket = null;
    }
  }

  private void kapat() {
    kapatSocket();
    if (handler != null) handler.removeCallbacksAndMessages(null);
  }

  // "Yeni mesajın var" bildirimi.
  // Debounce: BILDIRIM_ARALIK_MS içinde gelen ek mesajlar için yeni bildirim gösterilmez.
  private void mesajBildir() {
    if (handler == null) return;
    long simdi = System.currentTimeMillis();
    // Messages arriving inside the interval are dropped, not queued. Arrivals at 0, 1, 2.5 and 3.2
    // s notify at 0 and 3.2 s only. Each notification reuses MESAJ_ID and replaces the one before.
    if (simdi - sonMesajBildirim < BILDIRIM_ARALIK_MS) return; // asgari aralık dolmadı
    sonMesajBildirim = simdi;                                  // ilk bildirim anında
    handler.post(() -> {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      Notification bildirim = new NotificationCompat.Builder(this, KANAL_MESAJ)
          .setContentTitle("Garmetra")
          .setContentText("Yeni mesajın var")
          .setSmallIcon(R.drawable.ic_bildirim_mesaj)
          .setAutoCancel(true)
          .setPriority(Notification.PRIORITY_HIGH)
          .setContentIntent(acilisIntent())
          .build();
      nm.notify(MESAJ_ID, bildirim);
    });
  }

  // Toplu mesajlardaki en büyük kimliği kayıtlı son kimlikle karşılaştırır;
  // daha yeni ise kaydeder ve true döner.
  private boolean yeniVarMi(JSONArray mesajlar) {
    // Starting at 0 means missing, zero or negative ids never count as newest.
    long enYeni = 0;
    for (int i = 0; i < mesajlar.length(); i++) {
      JSONObject m = mesajlar.optJSONObject(i);
      if (m != null) {
        long id = m.optLong("id", 0L);
        if (id > enYeni) enYeni = id;
      }
    }
    if (enYeni == 0) return true; // kimlik yoksa bildir.
    try {
      SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
      long simdiki = sp.getLong(ANAHTAR_SON_ID, 0L);
      if (enYeni <= simdiki) return false; // zaten bildirildi
      // The stored id only moves forward. If the preferences fail, the method still returns true.
      sp.edit().putLong(ANAHTAR_SON_ID, enYeni).apply();
    } catch (Exception ignored) {}
    return true;
  }

  // Gelen arama: yüksek öncelikli, tam ekran bildirim; "Reddet" ve "Aç" eylemleriyle.
  // Arayan, reddetme ve cevapsız çağrı bildirimi için sonCagiran'a kaydedilir.
  private void aramaBildir(final Object degerRaw) {
    String arayan = "";
    String aramaTuru = "arama";
    try {
      if (degerRaw instanceof JSONObject) {
        JSONObject deger = (JSONObject) degerRaw;
        arayan = deger.optString("from", "");
        // ciphertext alanı arama türünü taşır: "sesli" ya da görüntülü.
        String ct = deger.optString("ciphertext", "");
        // Any other value, including an empty field, is shown as a video call.
        if ("sesli".equals(ct)) aramaTuru = "sesli arama";
        else aramaTuru = "görüntülü arama";
      }
    } catch (Exception ignored) {}
    final String karsi = arayan;
    // Set even when handler is null, so a later reject or miss can still name the caller.
    sonCagiran = karsi; // reddedince hedef için
    final String baslik = karsi.isEmpty() ? "Gelen " + aramaTuru : "@" + karsi;
    final String govde = "Gelen " + aramaTuru;
    if (handler == null) return;
    handler.post(() -> {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      Intent red = new Intent(BildirimServisi.this, BildirimServisi.class);
      red.setAction(EYLEM_REDDET);
      red.putExtra(EKSTRA_ARAYAN, karsi);
      // The latest call replaces this intent's "arayan" extra through FLAG_UPDATE_CURRENT.
      PendingIntent redPi = PendingIntent.getService(BildirimServisi.this, 1, red,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationCompat.Builder b = new NotificationCompat.Builder(this, KANAL_CAGRI)
          .setContentTitle(baslik)
          .setContentText(govde)
          .setSmallIcon(R.drawable.ic_bildirim_arama_geliyor)
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .setPriority(NotificationCompat.PRIORITY_MAX)
          .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
          .setOngoing(true).setAutoCancel(true).setOnlyAlertOnce(false)
          .setTimeoutAfter(45000) // 45 sn sonra kendiliğinden kalkar
          .setContentIntent(acilisIntent())
          .setFullScreenIntent(acilisIntent(), true)
          .addAction(0, "Reddet", redPi)
          .addAction(0, "Aç", acilisIntent());
      // If notify throws, a simpler call notification with no full-screen intent and no actions is
      // posted under the same ID.
      try { nm.notify(ARAMA_ID, b.build()); }
      catch (Exception ex) {
        // Gösterilemezse tam ekran ve eylemler olmadan sade bir arama bildirimi dene.
        try {
          nm.notify(ARAMA_ID, new NotificationCompat.Builder(this, KANAL_CAGRI)
              .setContentTitle(baslik).setContentText(govde)
              .setSmallIcon(R.drawable.ic_bildirim_arama_geliyor)
              .setCategory(NotificationCompat.CATEGORY_CALL)
              .setPriority(NotificationCompat.PRIORITY_MAX)
              .setAutoCancel(true)
              .setContentIntent(acilisIntent()).build());
        } catch (Exception ignored) {}
      }
    });
  }

  // Arama bildirimini kapatır.
  private void aramaBildiriminiKaldir() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(ARAMA_ID);
    } catch (Exception ignored) {}
  }

  // Cevapsız çağrı bildirimi (mesaj kanalında); arayan biliniyorsa "@arayan" gösterilir.
  private void cevapsizBildir(final String karsi) {
    if (handler == null) return;
    // An empty or null caller makes the text fall back to "Biri seni aradı".
    final String etiket = (karsi == null || karsi.isEmpty()) ? "" : "@" + karsi;
    handler.post(() -> {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      try {
        Notification bildirim = new NotificationCompat.Builder(this, KANAL_MESAJ)
            .setContentTitle("Cevapsız çağrı")
            .setContentText(etiket.isEmpty() ? "Biri seni aradı" : etiket)
            .setSmallIcon(R.drawable.ic_bildirim_arama_kacan)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(acilisIntent())
            .build();
        nm.notify(CEVAPSIZ_ID, bildirim);
      } catch (Exception ignored) {}
    });
  }

  // Arayana "cagri-reddet" mesajı gönderir. Bağlı değilsek ya da hedef yoksa
  // sessizce vazgeçilir.
  private void cagriyiReddet(final String karsi) {
    if (karsi == null || karsi.isEmpty()) return;
    Socket s = socket;
    // Nothing is queued; the reject is lost when the socket is absent or not connected.
    if (s == null || !s.connected()) return;
    try {
      JSONObject m = new JSONObject();
      m.put("to", karsi);
      m.put("ciphertext", ""); // içerik yok
      m.put("tip", "cagri-reddet");
      m.put("zaman", System.currentTimeMillis());
      s.emit("mesaj", m);
    } catch (Exception ignored) {}
  }

  // Bağlantı bileti al: GET /signaling-token?peerId=... yanıtındaki "token" alanı.
  // Hata ya da 200 dışı yanıtta boş dize döner. Arka plan thread'inden çağrılır.
  private String biletAl(String pid) {
    HttpURLConnection conn = null;
    try {
      // The caller's peerId is URL-encoded into the query, so spaces and reserved characters are
      // carried as-is.
      URL url = new URL(BASE + "/signaling-token?peerId=" + URLEncoder.encode(pid, "UTF-8"));
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      int code = conn.getResponseCode();
      if (code != 200) {
        return "";
      }
      // Lines are joined without separators, which does not matter for a JSON body.
      BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) sb.append(line);
      r.close();
      JSONObject o = new JSONObject(sb.toString());
      // A body without "token" also yields "", and the connection still goes ahead with it.
      return o.optString("token", "");
    } catch (Exception ex) {
      return "";
    } finally {
      if (conn != null) conn.disconnect();
    }
  }
}
