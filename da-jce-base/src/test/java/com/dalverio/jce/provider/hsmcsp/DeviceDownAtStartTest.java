package com.dalverio.jce.provider.hsmcsp;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.provider.DAJCE;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

/** The device is down when the pool is made: once it is up, transport repairs and uses it. */
class DeviceDownAtStartTest {

  @Test
  void aDeviceDownAtStartIsRepairedOnceUp() throws Exception {
    TestHsm.start(TestHsm.PASSWORD).close();
    Class.forName(DASocketService.class.getName());
    try (HsmServer hsm = new HsmServer(TestHsm.PASSWORD)) {
      byte[] reply = assertTimeoutPreemptively(java.time.Duration.ofSeconds(30),
          () -> DASocketService.DASS_Transport(DAPackage.Pkg_Data_Get_Key_Status(1)));
      assertEquals(0, TestHsm.code(reply));
      DAJCE.DAJCE_End();
    }
  }
}
