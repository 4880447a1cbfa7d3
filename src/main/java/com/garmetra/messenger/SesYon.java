/*
 * Gives the web layer control over call audio through Capacitor: baslat puts the device into
 * communication mode and routes output, hoparlor only reroutes between speaker and earpiece, and
 * bitir undoes the routing and restores normal mode. Both routing calls go through yonlendir, and
 * no state is kept between calls. Because hoparlor never sets the mode, it relies on baslat having
 * run first.
 */
package com.garmetra.messenger;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SesYon")
public class SesYon extends Plugin {

    private AudioManager am() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * On Android 12 and later, looks for the built-in speaker or earpiece and returns what
     * setCommunicationDevice reports. If neither is listed, it clears the device and returns
     * false. Any exception skips to setSpeakerphoneOn, which returns nothing, so that path always
     * reports true.
     */
    private boolean yonlendir(AudioManager am, boolean hoparlor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int hedef = hoparlor
                    ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            try {
                for (AudioDeviceInfo cihaz : am.getAvailableCommunicationDevices()) {
                    if (cihaz.getType() == hedef) {
                        return am.setCommunicationDevice(cihaz);
                    }
                }
                am.clearCommunicationDevice();
                return false;
            } catch (Exception e) {
                // Cihaz listesi alınamazsa zorunlu eski yola düş
            }
        }
        am.setSpeakerphoneOn(hoparlor);
        return true;
    }

    @PluginMethod
    public void baslat(PluginCall call) {
        // getBoolean can yield null, and Boolean.TRUE.equals maps null to false instead of
        // throwing on unboxing.
        boolean hoparlor = Boolean.TRUE.equals(call.getBoolean("hoparlor", false));
        try {
            AudioManager am = am();
            // Communication mode is set before routing so the chosen device applies to call audio.
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // "ok" is false when no matching device was found or it could not be set; "hoparlor"
            // echoes the request.
            boolean ok = yonlendir(am, hoparlor);
            JSObject sonuc = new JSObject();
            sonuc.put("ok", ok);
            sonuc.put("hoparlor", hoparlor);
            call.resolve(sonuc);
        } catch (Exception e) {
            call.reject("ses modu ayarlanamadı: " + e.getMessage());
        }
    }

    @PluginMethod
    public void hoparlor(PluginCall call) {
        boolean acik = Boolean.TRUE.equals(call.getBoolean("acik", false));
        try {
            AudioManager am = am();
            boolean ok = yonlendir(am, acik);
            JSObject sonuc = new JSObject();
            sonuc.put("ok", ok);
            sonuc.put("hoparlor", acik);
            call.resolve(sonuc);
        } catch (Exception e) {
            call.reject("hoparlör ayarlanamadı: " + e.getMessage());
        }
    }

    @PluginMethod
    public void bitir(PluginCall call) {
        try {
            AudioManager am = am();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A failure here is swallowed so that setMode still resets the mode to normal.
                try { am.clearCommunicationDevice(); } catch (Exception e) { /* yut */ }
            } else {
                am.setSpeakerphoneOn(false);
            }
            am.setMode(AudioManager.MODE_NORMAL);
            JSObject sonuc = new JSObject();
            sonuc.put("ok", true);
            call.resolve(sonuc);
        } catch (Exception e) {
            call.reject("ses modu sıfırlanamadı: " + e.getMessage());
        }
    }
}
