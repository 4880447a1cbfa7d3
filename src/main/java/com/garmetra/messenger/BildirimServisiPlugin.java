/*
 * Capacitor plugin named "ArkaplanServisi" that lets the JavaScript side start and stop
 * BildirimServisi, erase the peerId that service keeps in SharedPreferences, and check or ask for
 * the full-screen-notification and battery-optimization exemptions. The peerId travels to the
 * service only as an intent extra; the service itself saves it and reads it back when the system
 * restarts it. The methods that open a settings screen try the most specific screen first and fall
 * back to a broader one, rejecting the call only when both fail.
 */
package com.garmetra.messenger;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Javascript'ten (Capacitor) BildirimServisi'ni başlatıp durdurmak ve ilgili
 * sistem ayarlarını açmak için köprü.
 */
@CapacitorPlugin(name = "ArkaplanServisi")
public class BildirimServisiPlugin extends Plugin {

  /** {peerId} verilerek servisi başlatır. */
  @PluginMethod
  public void baslat(PluginCall call) {
    // A missing key gives the empty default, so both null and empty are rejected here before any
    // intent is built.
    String peerId = call.getString("peerId", "");
    if (peerId == null || peerId.isEmpty()) {
      call.reject("peerId yok");
      return;
    }
    try {
      Intent i = new Intent(getContext(), BildirimServisi.class);
      i.putExtra(BildirimServisi.EKSTRA_PEERID, peerId);
      // From Android O on, a service started from the background must be started this way;
      // BildirimServisi meets the follow-up requirement by calling startForeground in every
      // onStartCommand, even without a peerId.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        getContext().startForegroundService(i);
      } else {
        getContext().startService(i);
      }
      JSObject out = new JSObject();
      out.put("ok", true);
      // Resolving only means the start request was accepted; the token fetch and socket connection
      // run later on the service's own thread.
      call.resolve(out);
    } catch (Exception ex) {
      call.reject("servis başlatılamadı: " + ex.getMessage());
    }
  }

  /** Servisi durdurur. */
  @PluginMethod
  public void durdur(PluginCall call) {
    try {
      Intent i = new Intent(getContext(), BildirimServisi.class);
      // Stopping the service runs its onDestroy, which sets durduruldu, closes the socket and
      // drops any pending reconnect callbacks.
      getContext().stopService(i);
      JSObject out = new JSObject();
      out.put("ok", true);
      call.resolve(out);
    } catch (Exception ex) {
      call.reject("servis durdurulamadı: " + ex.getMessage());
    }
  }

  /** Kayıtlı peerId'yi SharedPreferences'ten siler ve çalışan servisi durdurur. */
  @PluginMethod
  public void kimlikTemizle(PluginCall call) {
    // The key is removed before the stop so that a system restart with a null intent finds no
    // saved peerId; the service then stays in the foreground without connecting.
    try {
      // "garmetra" and "peerId" must match PREFS and EKSTRA_PEERID in BildirimServisi.
      getContext().getSharedPreferences("garmetra", android.content.Context.MODE_PRIVATE)
          .edit().remove("peerId").apply();
    } catch (Exception ignored) {}
    try {
      getContext().stopService(new Intent(getContext(), BildirimServisi.class));
    } catch (Exception ignored) {}
    JSObject out = new JSObject();
    out.put("ok", true);
    // Resolves with ok even when either step failed, because both exceptions are swallowed.
    call.resolve(out);
  }

  /** Tam ekran bildirimi (gelen çağrı) için Android 14+ izni var mı? */
  @PluginMethod
  public void tamEkranIzniVarMi(PluginCall call) {
    // Below Android 14 no check is made and true is reported; a null NotificationManager gives
    // false.
    boolean izin = true;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        android.app.NotificationManager nm =
            getContext().getSystemService(android.app.NotificationManager.class);
        izin = nm != null && nm.canUseFullScreenIntent();
      }
    } catch (Exception ignored) {}
    JSObject out = new JSObject();
    out.put("izin", izin);
    call.resolve(out);
  }

  @PluginMethod
  public void tamEkranIzniAc(PluginCall call) {
    try {
      // Uygulamaya özel "tam ekran bildirimi" izni ekranı; açılamazsa
      // uygulamanın bildirim ayarlarına düşülür.
      Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
      // The "package:" URI points the settings screen at this app's own entry.
      i.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      try {
        Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
      } catch (Exception ex) {
        call.reject("izin ekranı açılamadı: " + ex.getMessage());
      }
    }
  }

  /** Mesaj kanalının bildirim ayarlarını açar; açılamazsa uygulamanın bildirim ayarlarını. */
  @PluginMethod
  public void sesAyarlariAc(PluginCall call) {
    try {
      Intent i = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
      i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      // This ID must match KANAL_MESAJ in BildirimServisi, or the screen is opened for a channel
      // the app does not use.
      i.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "garmetra_mesaj");
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      try {
        Intent i = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
      } catch (Exception ex) {
        call.reject("ayarlar açılamadı: " + ex.getMessage());
      }
    }
  }

  // ===== Pil optimizasyonu muafiyeti =====

  /** Uygulama şu an pil optimizasyonundan muaf mı? */
  @PluginMethod
  public void piliDurumu(PluginCall call) {
    // Starts as true, so an exception from the system call reports the app as exempt, while a null
    // PowerManager reports false.
    boolean muaf = true;
    try {
      android.os.PowerManager pm = (android.os.PowerManager)
          getContext().getSystemService(android.content.Context.POWER_SERVICE);
      muaf = pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
    } catch (Exception ignored) {}
    JSObject out = new JSObject();
    out.put("muaf", muaf);
    call.resolve(out);
  }

  /** Pil optimizasyonundan muafiyet isteği diyaloğunu açar; açılamazsa genel ayar ekranını. */
  @PluginMethod
  public void piliOptimizeKapat(PluginCall call) {
    try {
      // Asks for this package directly; if that activity cannot be started, the fallback opens the
      // general exemption list where the user picks the app.
      Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      i.setData(android.net.Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
      call.resolve();
    } catch (Exception e) {
      try {
        Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
      } catch (Exception ex) {
        call.reject("pil ayarı açılamadı: " + ex.getMessage());
      }
    }
  }
}
