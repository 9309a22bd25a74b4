package com.renvavan.p2p.sdk;

import static org.junit.Assert.assertFalse;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {

  @Test
  public void initWithoutAppKeyFails() {
    assertFalse(P2PManager.getInstance().init(RuntimeEnvironment.getApplication(), null, "secret"));
  }
}
