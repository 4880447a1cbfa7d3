package com.garmetra.messenger;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Uygulamanın başlangıcı: Capacitor köprüsü, dört eklenti kayıtlı olarak açılır.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Eklentiler super.onCreate köprüyü kurmadan önce kaydedilir.
    registerPlugin(BildirimServisiPlugin.class);
    registerPlugin(MeshRadyo.class);
    registerPlugin(PaylasimAlici.class);
    registerPlugin(SesYon.class);
    super.onCreate(savedInstanceState);
  }
}
