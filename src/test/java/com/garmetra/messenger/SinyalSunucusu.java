/*
 * Runs a Node signaling server for tests and points the app at it through the "garmetra.sinyal"
 * system property. The server's output lines are gathered into satirlar for bul and bekle to
 * search. The first adres call picks a port and registers a shutdown hook. Any later call restarts
 * the server if durdur stopped it. es calls adres, fetches a token over HTTP and joins as a
 * socket.io peer, and gonder sends through that peer.
 */
package com.garmetra.messenger;

import static org.junit.Assert.fail;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Testler için stubs/sinyal/sunucu.js'i boş bir portta başlatır, BildirimServisi'ni
 * ("garmetra.sinyal") ona yöneltir ve sunucunun yazdığı satırları toplar. Ayrıca testin kendisi
 * de bir eş olarak bağlanabilir.
 */
final class SinyalSunucusu {

  /**
   * Null means no server is running, so adres starts one.
   */
  private static Process surec;
  /**
   * The port is kept after durdur, so a restart binds the same port and the property stays valid.
   */
  private static int port;
  /** Sunucunun standart çıktısı: "bilet {...}", "baglandi {...}", "mesaj {...}", "ayrildi {...}". */
  static final List<String> satirlar = new CopyOnWriteArrayList<>();

  private SinyalSunucusu() {}

  static synchronized String adres() throws Exception {
    if (port == 0) {
      // The port is freed again before Node starts, so Node can bind it.
      try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
      System.setProperty("garmetra.sinyal", "http://127.0.0.1:" + port);
      Runtime.getRuntime().addShutdownHook(new Thread(SinyalSunucusu::durdur));
    }
    if (surec == null) baslat();
    return "http://127.0.0.1:" + port;
  }

  private static void baslat() throws Exception {
    // Clearing prevents lines from a previous run from satisfying bul.
    satirlar.clear();
    surec = new ProcessBuilder("node", "stubs/sinyal/sunucu.js", String.valueOf(port))
        .redirectErrorStream(true).start();
    LinkedBlockingQueue<Boolean> hazir = new LinkedBlockingQueue<>();
    BufferedReader r = new BufferedReader(
        new InputStreamReader(surec.getInputStream(), StandardCharsets.UTF_8));
    Thread okuyucu = new Thread(() -> {
      try {
        for (String satir; (satir = r.readLine()) != null; ) {
          // The "dinliyor" line tells the waiting thread the server is listening.
          if (satir.startsWith("dinliyor")) hazir.add(true);
          satirlar.add(satir);
        }
      } catch (Exception ignored) {}
    });
    // As a daemon, the reader never keeps the JVM alive.
    okuyucu.setDaemon(true);
    okuyucu.start();
    if (hazir.poll(20, TimeUnit.SECONDS) == null) fail("sinyal sunucusu açılmadı: " + satirlar);
  }

  static synchronized void durdur() {
    if (surec == null) return;
    surec.destroy();
    // Waits up to 10 seconds; surec is reset even if interrupted.
    try { surec.waitFor(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    surec = null;
  }

  /** Verilen önekle başlayıp parçayı içeren satırların JSON kısımları. */
  static List<JSONObject> bul(String onEk, String parca) {
    List<JSONObject> sonuc = new java.util.ArrayList<>();
    for (String s : satirlar) {
      // For onEk "bilet", the line must start with "bilet " and substring(6) begins at the JSON.
      if (s.startsWith(onEk + " ") && s.contains(parca)) {
        // A matching line that is not JSON fails the test.
        try { sonuc.add(new JSONObject(s.substring(onEk.length() + 1))); }
        catch (Exception e) { throw new AssertionError(s, e); }
      }
    }
    return sonuc;
  }

  /** Böyle bir satırın kacinci'si (1'den) gelene dek en çok 10 sn bekler ve onu döner. */
  static JSONObject bekle(String onEk, String parca, int kacinci) throws Exception {
    long son = System.currentTimeMillis() + 10000;
    // This rescans every line each pass; with kacinci 2 it returns element 1.
    while (bul(onEk, parca).size() < kacinci) {
      if (System.currentTimeMillis() > son) fail(onEk + " " + parca + " yok: " + satirlar);
      Thread.sleep(20);
    }
    return bul(onEk, parca).get(kacinci - 1);
  }

  /** Testin kendisi peerId adıyla bağlanır; gelen "mesaj"lar kuyruğa düşer. */
  static Socket es(String peerId, LinkedBlockingQueue<JSONObject> gelen) throws Exception {
    // Only the first line of the HTTP reply is read as its body.
    HttpURLConnection c = (HttpURLConnection)
        new URL(adres() + "/signaling-token?peerId=" + peerId).openConnection();
    String govde;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
      govde = r.readLine();
    }
    IO.Options o = new IO.Options();
    o.transports = new String[]{"websocket"};
    Map<String, String> auth = new HashMap<>();
    auth.put("peerId", peerId);
    auth.put("token", new JSONObject(govde).getString("token"));
    o.auth = auth;
    Socket s = IO.socket(adres(), o);
    LinkedBlockingQueue<Boolean> bagli = new LinkedBlockingQueue<>();
    // Handlers are added before connect so no event is missed.
    s.on("connect", a -> bagli.add(true));
    s.on("mesaj", a -> gelen.add((JSONObject) a[0]));
    s.connect();
    if (bagli.poll(10, TimeUnit.SECONDS) == null) fail(peerId + " bağlanamadı");
    return s;
  }

  /** Bir eşten ötekine sunucu üzerinden mesaj. */
  static void gonder(Socket s, String to, String tip, String ciphertext) throws Exception {
    JSONObject m = new JSONObject();
    m.put("to", to);
    m.put("tip", tip);
    m.put("ciphertext", ciphertext);
    // zaman is the sender's clock in milliseconds.
    m.put("zaman", System.currentTimeMillis());
    s.emit("mesaj", m);
  }
}
