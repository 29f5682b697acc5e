/*
 * Runs against a server whose password differs from the 12345678 in the ini, so login fails; the
 * helper then returns the device's not-logged-in code as is, and the provider offers no SM3.
 */
package com.dalverio.jce.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.util.DASM1EncAndDec;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

/** A device that refused the login: its error codes reach the caller. */
class DeviceRefusalTest {
  @Test
  void deviceErrorCodesAreReported() throws Exception {
    try (HsmServer hsm = TestHsm.start("not the password")) {
      DASM1EncAndDec sm1 = new DASM1EncAndDec();
      assertEquals(HsmServer.E_NOT_LOGGED_IN, sm1.genSm1Key(5, 1));
      assertNull(sm1.SM1EncPad(5, new byte[20]));
      assertEquals(HsmServer.E_NOT_LOGGED_IN, sm1.getErrorCode());
      assertThrows(NoSuchAlgorithmException.class, () -> MessageDigest.getInstance("SM3", "DAJCE"));
    }
  }
}
