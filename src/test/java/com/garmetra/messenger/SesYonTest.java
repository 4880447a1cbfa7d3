/*
 * Tests for the "SesYon" plugin, called through WebTarafi's JSON bridge under Robolectric. Each
 * call's effect is checked on the shadowed AudioManager's mode and communication device: whether
 * the call is routed to the speaker or the earpiece, and what "bitir" restores.
 */
package com.garmetra.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

/** SesYon: arama sesi hoparlöre ya da ahizeye. */
@RunWith(RobolectricTestRunner.class)
public class SesYonTest {

  private AudioManager am;
  private WebTarafi web;

  @Before
  public void ac() {
    // This is the same AudioManager the plugin sees, so shadow settings made here show up in its
    // device list.
    am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    // A null intent starts MainActivity with no extras.
    web = new WebTarafi(null);
  }

  /**
   * The fake device has only its type set, which is all these assertions compare.
   */
  private static AudioDeviceInfo cihaz(int tur) {
    return AudioDeviceInfoBuilder.newBuilder().setType(tur).build();
  }

  private void cagir(String yontem, String secenekler) throws Exception {
    // Fails the test unless the plugin's reply carries success true.
    assertTrue(web.cagir("SesYon", yontem, secenekler).getBoolean("success"));
  }

  @Test
  public void baslatHoparlorVeAhizeArasindaGecerBitirinceNormaleDoner() throws Exception {
    // Both devices are offered, so either routing can be chosen.
    shadowOf(am).setAvailableCommunicationDevices(List.of(
        cihaz(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), cihaz(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));

    cagir("baslat", "{\"hoparlor\":true}");
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
    cagir("hoparlor", "{\"acik\":false}");
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
    cagir("hoparlor", "{\"acik\":true}");
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
    // With no "hoparlor" option, the test expects the earpiece.
    cagir("baslat", "{}");
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());

    // Finishing must clear the chosen device and return the mode to normal.
    cagir("bitir", "{}");
    assertNull(am.getCommunicationDevice());
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
  }

  @Test
  public void istenenCihazYoksaOncekiSecimTemizlenir() throws Exception {
    shadowOf(am).setAvailableCommunicationDevices(List.of(cihaz(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
    cagir("baslat", "{\"hoparlor\":false}");
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
    // The speaker is not in the list, so the earlier earpiece choice is dropped and none takes its
    // place.
    cagir("hoparlor", "{\"acik\":true}");
    assertNull(am.getCommunicationDevice());
  }
}
