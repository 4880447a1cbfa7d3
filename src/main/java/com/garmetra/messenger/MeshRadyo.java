/*
 * Exposes a Bluetooth LE mesh radio to JavaScript as a Capacitor plugin. baslat checks runtime
 * permissions, then radyoBaslat opens a GATT server with one writable inbox characteristic,
 * advertises the service UUID with the peer id in the scan response, and scans for that service,
 * reporting each hit as a cihazBulundu event. zarfGonder connects to an address as a GATT client
 * and writes the payload, prefixed with a 4-byte big-endian length, one chunk per acknowledged
 * write. The server callback reassembles chunks per sender address in tampon and toplamMap and
 * emits zarfAlindi once the declared length has arrived; durdur stops everything and clears those
 * buffers, and failures surface as radyoHata events through hata.
 */
package com.garmetra.messenger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Capacitor plugin: Android BLE çekirdek + GATT server.
 */
@CapacitorPlugin(
    name = "MeshRadyo",
    permissions = {
        @Permission(alias = "ble", strings = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
        }),
        @Permission(alias = "konum", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class MeshRadyo extends Plugin {

    private static final String ETIKET = "KopruMesh";

    // Used by the advertisement, the scan filter, the server's service and the client lookup in
    // onServicesDiscovered, so sender and receiver must share this value for a link to work.
    private static final ParcelUuid SERVIS =
        ParcelUuid.fromString("7e510000-c0de-4b9a-9c0f-1a2b3c4d5e6f");
    private static final UUID SERVIS_UUID = SERVIS.getUuid();
    private static final UUID INBOX_UUID  =
        UUID.fromString("7e510001-c0de-4b9a-9c0f-1a2b3c4d5e6f");
    // Company identifier under which the peer id is written into the scan response and read back
    // in onScanResult; both ends must use the same id.
    private static final int MFR_ID = 0xFFFF;

    // Set by baslat before the permission request, so radyoBaslat, including a run delayed by the
    // permission callback, advertises the id of the latest call.
    private String peerId = "";
    // Becomes true only when radyoBaslat reaches its end without rejecting; durum reports it and
    // durdur resets it.
    private boolean calisiyor = false;

    private BluetoothLeAdvertiser advertiser;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCb;
    private AdvertiseCallback advCb;
    private BluetoothGattServer gattServer;
    // Write-only inbox exposed by the server; it accepts writes with and without response but
    // cannot be read.
    private BluetoothGattCharacteristic inbox;

    // Returns null when the Bluetooth system service is unavailable, so every caller checks the
    // result before use.
    private BluetoothAdapter adapter() {
        BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return bm != null ? bm.getAdapter() : null;
    }

    // ---------- durum ----------
    @PluginMethod
    public void durum(PluginCall call) {
        // Reports capability and state only; it requests no permission and starts nothing, and
        // without an adapter both Bluetooth flags are false.
        JSObject r = new JSObject();
        r.put("plugin", "hazir");
        r.put("apiSeviyesi", Build.VERSION.SDK_INT);
        r.put("bleDestek", getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        BluetoothAdapter ba = adapter();
        r.put("bluetoothAcik", ba != null && ba.isEnabled());
        r.put("reklamDestek", ba != null && ba.isMultipleAdvertisementSupported());
        r.put("calisiyor", calisiyor);
        call.resolve(r);
    }

    // ---------- başlat ----------
    @PluginMethod
    public void baslat(PluginCall call) {
        // A missing or empty peerId is rejected before any permission prompt.
        String pid = call.getString("peerId", "");
        if (pid == null || pid.isEmpty()) { call.reject("peerId gerekli"); return; }
        this.peerId = pid;

        // Android 12 and later need the scan, advertise and connect runtime permissions; older
        // versions need location, without which a BLE scan finds nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (getPermissionState("ble") != PermissionState.GRANTED) {
                // The same call is handed to bleIzinSonra, which resolves or rejects it once the
                // user has answered.
                requestPermissionForAlias("ble", call, "bleIzinSonra");
                return;
            }
        } else if (getPermissionState("konum") != PermissionState.GRANTED) {
            requestPermissionForAlias("konum", call, "bleIzinSonra");
            return;
        }
        radyoBaslat(call);
    }

    @PermissionCallback
    private void bleIzinSonra(PluginCall call) {
        // Re-checks the alias chosen by API level in the same way as baslat, so a denial rejects
        // the pending call.
        if (getPermissionState(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "konum")
            != PermissionState.GRANTED) {
            call.reject("BLE izni verilmedi");
            return;
        }
        radyoBaslat(call);
    }

    @SuppressLint("MissingPermission")
    private void radyoBaslat(PluginCall call) {
        try {
            BluetoothAdapter ba = adapter();
            if (ba == null || !ba.isEnabled()) { call.reject("Bluetooth kapalı"); return; }
            // durdur çağrılmadan yeniden başlatılırsa önceki reklam, tarama ve sunucu kapatılır.
            if (advertiser != null && advCb != null) advertiser.stopAdvertising(advCb);
            if (scanner != null && scanCb != null) scanner.stopScan(scanCb);
            // Partial frames belong to the old server, so their buffers are dropped too; a stale
            // tampon entry would make the next write from that address be appended instead of
            // parsed as a new length header.
            if (gattServer != null) { gattServer.close(); tampon.clear(); toplamMap.clear(); }

            advertiser = ba.getBluetoothLeAdvertiser();
            scanner = ba.getBluetoothLeScanner();
            if (advertiser == null || scanner == null) { call.reject("BLE advertiser/scanner yok"); return; }

            // 1) GATT server + servis
            BluetoothManager bm = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // gattServerCb receives the incoming writes; openGattServer can return null, so
            // addService below is guarded.
            gattServer = bm.openGattServer(getContext(), gattServerCb);
            BluetoothGattService svc = new BluetoothGattService(SERVIS_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            inbox = new BluetoothGattCharacteristic(INBOX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
            boolean karEkl = svc.addCharacteristic(inbox);
            // addService only reports whether the request was accepted; the registration result
            // arrives later in onServiceAdded.
            boolean servisEkl = (gattServer != null) && gattServer.addService(svc);
            Log.i(ETIKET, "GATT server=" + (gattServer != null) + " karakteristikEklendi=" + karEkl + " addServiceCagrisi=" + servisEkl);
            // Server failures are reported but not fatal: advertising and scanning still start and
            // the call still resolves.
            if (gattServer == null) {
                hata("gatt_server_acilamadi", -1);
            } else if (!servisEkl) {
                // Servis KAYDI YAPILAMADI — callback gelmeyecek; bunu logla+bildir.
                hata("gatt_addservice_reddedildi", -2);
            }

            // 2) Reklam
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(true)
                .build();
            // The advertisement carries only the service UUID without the device name; the peer id
            // goes into the scan response.
            AdvertiseData advData = new AdvertiseData.Builder()
                .addServiceUuid(SERVIS).setIncludeDeviceName(false).build();
            byte[] idBayt = peerId.getBytes(StandardCharsets.UTF_8);
            // Caps the manufacturer field at 24 bytes to fit the legacy 31-byte scan response; a
            // 30-byte id is advertised as its first 24 bytes, so scanners see only that prefix.
            if (idBayt.length > 24) { byte[] ks = new byte[24]; System.arraycopy(idBayt, 0, ks, 0, 24); idBayt = ks; }
            AdvertiseData scanResp = new AdvertiseData.Builder()
                .addManufacturerData(MFR_ID, idBayt).build();
            // Reklam başarısız olursa sessiz kalma → adresin görünmediği teşhisi için bildir.
            advCb = new AdvertiseCallback() {
                // Only failure is reported; a successful start produces no event.
                @Override public void onStartFailure(int errorCode) { hata("advertise_basarisiz", errorCode); }
            };
            advertiser.startAdvertising(settings, advData, scanResp, advCb);

            // 3) Tarama
            List<ScanFilter> filters = new ArrayList<>();
            // Filtering on the service UUID limits results to devices advertising this plugin's
            // service.
            filters.add(new ScanFilter.Builder().setServiceUuid(SERVIS).build());
            ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
            scanCb = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    // With the default all-matches callback type a device is reported on each
                    // received advertisement, so listeners get repeated cihazBulundu events for
                    // the same address.
                    if (result.getScanRecord() == null) return;
                    byte[] mfr = result.getScanRecord().getManufacturerSpecificData(MFR_ID);
                    JSObject veri = new JSObject();
                    // peerId is empty when a result carries no manufacturer data under MFR_ID, for
                    // example when no scan response was received.
                    veri.put("peerId", mfr != null ? new String(mfr, StandardCharsets.UTF_8) : "");
                    veri.put("rssi", result.getRssi());
                    veri.put("adres", result.getDevice().getAddress());
                    notifyListeners("cihazBulundu", veri);
                }
                @Override public void onScanFailed(int errorCode) {
                    hata("scan_basarisiz", errorCode);
                }
            };
            scanner.startScan(filters, scanSettings, scanCb);

            // Set only after advertising and scanning were started; their asynchronous failures
            // arrive later as radyoHata and do not reset it.
            calisiyor = true;
            JSObject sonuc = new JSObject();
            sonuc.put("calisiyor", true);
            call.resolve(sonuc);
        } catch (SecurityException se) {
            call.reject("BLE izni yok: " + se.getMessage());
        } catch (Exception e) {
            call.reject("radyo başlatılamadı: " + e.getMessage());
        }
    }

    // Sessiz hata → teşhis sinyali. JS cihazBulundu callback'ini DEĞİŞTİRMEZ; ayrı bir
    // 'radyoHata' olayı yayınlar ki iki yönde de tanılama mümkün olsun.
    private void hata(String neden, int kod) {
        // Logs and emits radyoHata with a reason string and a numeric code; the code is the
        // platform error or status, or -1 and -2 for server open and addService failures.
        Log.w(ETIKET, "HATA " + neden + " kod=" + kod);
        JSObject h = new JSObject();
        h.put("hata", neden);
        h.put("kod", kod);
        notifyListeners("radyoHata", h);
    }

    // ---------- zarfGonder ----------
    @PluginMethod
    public void zarfGonder(PluginCall call) {
        String adres = call.getString("adres", "");
        String payload = call.getString("payload", "");
        if (adres == null || adres.isEmpty() || payload == null || payload.isEmpty()) {
            call.reject("adres+payload gerekli"); return;
        }
        try {
            BluetoothAdapter ba = adapter();
            if (ba == null) { call.reject("BT yok"); return; }
            // An invalid address makes getRemoteDevice throw, which the generic catch turns into a
            // rejection.
            BluetoothDevice uzak = ba.getRemoteDevice(adres);
            final byte[] tumVeri = payload.getBytes(StandardCharsets.UTF_8);

            // Each call gets its own callback object with its own frame and position, so sends to
            // several addresses at once do not share state.
            uzak.connectGatt(getContext(), false, new BluetoothGattCallback() {
                // parcaBoyu = yazılabilir yük başına bayt (MTUden 3 çıkar). MTU alınırsa 512 dener.
                private int parcaBoyu = 20;
                // cerceve is the length-prefixed frame and pos the index of the next byte still to
                // be written.
                private byte[] cerceve;
                private int pos;
                private BluetoothGatt gatt;
                private BluetoothGattCharacteristic karakter;

                @SuppressLint("MissingPermission")
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // İlkin LL MTU'su 23 (→20 yük); istek 512 dönerse MTU büyür, değilse 20 kalır.
                        try { if (!g.requestMtu(512)) g.discoverServices(); } catch (Exception e) { g.discoverServices(); }
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        // Closing on disconnect releases the client after a completed send as well
                        // as after any failure path that called disconnect.
                        try { g.close(); } catch (Exception ignore) {}
                    }
                }

                @SuppressLint("MissingPermission")
                @Override
                public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
                    // Subtracts the 3-byte ATT header: a granted MTU of 512 gives 509-byte chunks;
                    // values of 7 or less fall back to 20, and the status is not checked.
                    parcaBoyu = (newMtu > 7) ? (newMtu - 3) : 20;
                    g.discoverServices();
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    BluetoothGattService s = g.getService(SERVIS_UUID);
                    // A peer without the service or inbox is disconnected silently; JavaScript is
                    // not told, since the call was already resolved.
                    if (s == null) { g.disconnect(); return; }
                    BluetoothGattCharacteristic iz = s.getCharacteristic(INBOX_UUID);
                    if (iz == null) { g.disconnect(); return; }
                    // Frame layout: a 300-byte payload becomes 00 00 01 2C followed by the 300
                    // bytes, 304 in total, which at 20 bytes per chunk takes 16 writes (15 of 20
                    // and one of 4).
                    int n = tumVeri.length;
                    byte[] cer = new byte[n + 4];
                    cer[0] = (byte)(n >>> 24);
                    cer[1] = (byte)(n >>> 16);
                    cer[2] = (byte)(n >>> 8);
                    cer[3] = (byte)(n);
                    System.arraycopy(tumVeri, 0, cer, 4, n);
                    cerceve = cer;
                    pos = 0;
                    gatt = g;
                    karakter = iz;
                    parcaYaz();
                }

                @SuppressLint("MissingPermission")
                private void parcaYaz() {
                    if (cerceve == null || gatt == null) return;
                    // Once every byte is sent the link is dropped, which leads to close in
                    // onConnectionStateChange.
                    if (pos >= cerceve.length) { gatt.disconnect(); return; }
                    int end = Math.min(pos + parcaBoyu, cerceve.length);
                    int len = end - pos;
                    byte[] chunk = new byte[len];
                    System.arraycopy(cerceve, pos, chunk, 0, len);
                    pos = end;
                    // Write with response makes onCharacteristicWrite fire after each chunk, which
                    // sends the next one, so only one write is outstanding at a time.
                    karakter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    try {
                        // From API 33 the value is passed to writeCharacteristic and a status code
                        // is returned; older levels store it on the characteristic and return a
                        // boolean.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (gatt.writeCharacteristic(karakter, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                                != BluetoothStatusCodes.SUCCESS) gatt.disconnect();
                        } else {
                            karakter.setValue(chunk);
                            if (!gatt.writeCharacteristic(karakter)) gatt.disconnect();
                        }
                    } catch (Exception e) {
                        gatt.disconnect();
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    // Any non-success status ends the send by disconnecting; the remaining chunks
                    // are not retried.
                    if (status == BluetoothGatt.GATT_SUCCESS) parcaYaz();
                    else g.disconnect();
                }
            });

            // Resolves right after connectGatt is issued, so gonderiliyor means the send has
            // started, not that it was delivered.
            JSObject r = new JSObject();
            r.put("gonderiliyor", true);
            call.resolve(r);
        } catch (SecurityException se) {
            call.reject("BLE izni yok: " + se.getMessage());
        } catch (Exception e) {
            call.reject("zarf gönderilemedi: " + e.getMessage());
        }
    }

    // ---------- durdur ----------
    // GATT callbacks arrive on binder threads while durdur runs on the plugin thread.
    private final Map<String, byte[]> tampon = new ConcurrentHashMap<>();
    // Declared payload length per remote address, put together with the first tampon entry and
    // removed with it.
    private final Map<String, Integer> toplamMap = new ConcurrentHashMap<>();

    @SuppressLint("MissingPermission")
    @PluginMethod
    public void durdur(PluginCall call) {
        try {
            if (advertiser != null && advCb != null) advertiser.stopAdvertising(advCb);
            if (scanner != null && scanCb != null) scanner.stopScan(scanCb);
            // Stop errors are swallowed so the fields below are reset and the call resolves
            // regardless.
            if (gattServer != null) gattServer.close();
        } catch (Exception ignore) {}
        // Clearing the callbacks keeps a later radyoBaslat from stopping already stopped
        // operations; advertiser and scanner are replaced there.
        advCb = null; scanCb = null; gattServer = null; calisiyor = false;
        tampon.clear(); toplamMap.clear();
        JSObject r = new JSObject();
        r.put("calisiyor", false);
        call.resolve(r);
    }

    // ---------- GATT server: gelen zarf (çerçeveli yaz) → zarfAlindi olayı ----------
    @SuppressLint("MissingPermission")
    private final BluetoothGattServerCallback gattServerCb = new BluetoothGattServerCallback() {
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.i(ETIKET, "onServiceAdded status=" + status + " uuid=" + service.getUuid()
                + (status == BluetoothGatt.GATT_SUCCESS ? "  -> SERVIS KAYITLI" : "  -> BASARISIZ"));
            // A failed registration means the inbox cannot receive writes; it is reported through
            // hata with the GATT status.
            if (status != BluetoothGatt.GATT_SUCCESS) hata("gatt_service_eklenemedi", status);
        }
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.i(ETIKET, "baglanti " + device.getAddress() + " status=" + status + " durum=" + newState);
            // Bağlantı koptuysa yarım kalan çerçeve atılır; cihazın sonraki yazması yeni çerçevedir.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                tampon.remove(device.getAddress()); toplamMap.remove(device.getAddress());
            }
        }

        @Override
        public void onCharacteristicWriteRequest(
                BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic ch,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            try {
                // Writes to any other characteristic are ignored but still acknowledged in the
                // finally block.
                if (ch.getUuid().equals(INBOX_UUID) && value != null) {
                    String cihaz = device.getAddress();
                    byte[] mevcut = tampon.get(cihaz);
                    // No buffer for the address means this write starts a new frame and must carry
                    // the length header.
                    if (mevcut == null) {
                        // İlk parça: ilk 4 bayt = toplam uzunluk (big-endian)
                        if (value.length < 4) return;
                        int toplam = ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16)
                                   | ((value[2] & 0xFF) << 8)  |  (value[3] & 0xFF);
                        // Accepts declared lengths from 1 to 262144 bytes (256 KiB); anything else
                        // discards the chunk and leaves no frame open.
                        if (toplam <= 0 || toplam > 262144) return; // bozuk/aşırı büyük → yoksay
                        toplamMap.put(cihaz, toplam);
                        byte[] veri = new byte[value.length - 4];
                        System.arraycopy(value, 4, veri, 0, veri.length);
                        tampon.put(cihaz, veri);
                    } else {
                        // Each later chunk is appended by copying the whole buffer into a new
                        // array.
                        byte[] birlesik = new byte[mevcut.length + value.length];
                        System.arraycopy(mevcut, 0, birlesik, 0, mevcut.length);
                        System.arraycopy(value, 0, birlesik, mevcut.length, value.length);
                        tampon.put(cihaz, birlesik);
                    }
                    // yeterli byte geldi mi?
                    Integer toplam = toplamMap.get(cihaz);
                    byte[] v = tampon.get(cihaz);
                    // With 509-byte chunks a 304-byte frame arrives in one write, so header 300
                    // and 300 buffered bytes complete the frame immediately; bytes past the
                    // declared length are dropped.
                    if (toplam != null && v != null && v.length >= toplam) {
                        String payload = new String(v, 0, toplam, StandardCharsets.UTF_8);
                        tampon.remove(cihaz); toplamMap.remove(cihaz);
                        JSObject veri = new JSObject();
                        veri.put("payload", payload);
                        veri.put("kaynakAdres", cihaz);
                        Log.i(ETIKET, "ZARF ALINDI " + toplam + " byte  kaynak=" + cihaz);
                        notifyListeners("zarfAlindi", veri);
                    }
                }
            } catch (Exception ignore) {
                // sessiz
            } finally {
                // Success is sent even when the write was ignored or threw, so the sender's
                // onCharacteristicWrite sees success and continues with its next chunk.
                if (responseNeeded && gattServer != null) {
                    try { gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, offset, null); } catch (Exception ignore) {}
                }
            }
        }
    };
}
