package com.garmetra.messenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Testlerin web tarafı: MainActivity'yi açar, eklentileri web tarafının yaptığı gibi WebView'ın
 * "androidBridge" arayüzüne JSON iletiyle çağırır; yanıtları ve olayları
 * window.Capacitor.fromNative(...) betiklerinden okur.
 */
final class WebTarafi {

  final ActivityController<MainActivity> denetci;
  final MainActivity etkinlik;
  final WebView webView;
  /** WebView'a fromNative ile giden her ileti, geliş sırasıyla. */
  private final List<JSONObject> gelenler = new ArrayList<>();
  private String sonBetik;
  private int cagriNo = 0;

  WebTarafi(Intent niyet) {
    PackageInfo pi = new PackageInfo();
    pi.packageName = "com.google.android.webview";
    pi.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(pi);
    denetci = Robolectric.buildActivity(MainActivity.class, niyet).setup();
    etkinlik = denetci.get();
    webView = etkinlik.getBridge().getWebView();
    isle();
  }

  /** Ana döngüdeki işleri birer birer yürütür; WebView'a giden betikleri toplar. */
  void isle() {
    ShadowLooper dongu = shadowOf(Looper.getMainLooper());
    do {
      if (!dongu.isIdle()) dongu.runOneTask();
      String betik = shadowOf(webView).getLastEvaluatedJavascript();
      if (betik != null && betik != sonBetik) {
        sonBetik = betik;
        int bas = betik.indexOf("fromNative(");
        if (bas >= 0) {
          try {
            gelenler.add(new JSONObject(betik.substring(bas + 11, betik.lastIndexOf(')'))));
          } catch (Exception e) {
            throw new AssertionError(betik, e);
          }
        }
      }
    } while (!dongu.isIdle());
  }

  /** Koşul sağlanana dek (en çok 10 sn) ana döngüyü yürütür. */
  void bekle(BooleanSupplier kosul) {
    bekle(this::isle, kosul);
  }

  /** Koşul sağlanana dek (en çok 10 sn) adımı yineler; başka iş parçacıkları da ilerler. */
  static void bekle(Runnable adim, BooleanSupplier kosul) {
    long son = System.currentTimeMillis() + 10000;
    while (true) {
      adim.run();
      if (kosul.getAsBoolean()) return;
      if (System.currentTimeMillis() > son) fail("beklenen olmadı");
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** Eklentinin yöntemini çağırır, callbackId'yi döner. */
  String gonder(String eklenti, String yontem, String secenekler) {
    String no = String.valueOf(++cagriNo);
    Object arayuz = shadowOf(webView).getJavascriptInterface("androidBridge");
    ((com.getcapacitor.MessageHandler) arayuz).postMessage("{\"callbackId\":\"" + no
        + "\",\"pluginId\":\"" + eklenti + "\",\"methodName\":\"" + yontem
        + "\",\"options\":" + secenekler + "}");
    return no;
  }

  /** Çağırır ve yanıtı bekler: {success, data | error}. */
  JSONObject cagir(String eklenti, String yontem, String secenekler) {
    String no = gonder(eklenti, yontem, secenekler);
    bekle(() -> !iletiler(no).isEmpty());
    return iletiler(no).get(0);
  }

  /** Web tarafının olay dinleyicisini ekler; olaylar dönen callbackId ile gelir. */
  String dinle(String eklenti, String olay) {
    return gonder(eklenti, "addListener", "{\"eventName\":\"" + olay + "\"}");
  }

  /** Dinleyiciye n olay gelene dek bekler; olayların verileri. */
  List<JSONObject> olaylar(String no, int n) {
    bekle(() -> iletiler(no).size() >= n);
    List<JSONObject> sonuc = new ArrayList<>();
    for (JSONObject j : iletiler(no)) sonuc.add(j.optJSONObject("data"));
    return sonuc;
  }

  /** Bir callbackId'ye gelen iletiler. */
  List<JSONObject> iletiler(String no) {
    List<JSONObject> sonuc = new ArrayList<>();
    for (JSONObject j : gelenler) if (no.equals(j.optString("callbackId"))) sonuc.add(j);
    return sonuc;
  }
}
