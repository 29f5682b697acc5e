/*
 * The ini password does not match the server's, so no connection logs in. A command still gets an
 * 8-byte reply carrying E_NOT_LOGGED_IN, and SM6ECBEnc yields null.
 */
package com.dalverio.jce.provider.hsmcsp;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

class WrongPasswordTest {

  @Test
  void commandsGetErrorReplies() throws Exception {
    try (HsmServer hsm = TestHsm.start("not the password")) {
      byte[] reply = DASocketService.DASS_Transport(DAPackage.Pkg_Data_Get_Key_Status(1));
      assertEquals(0, hsm.loggedInConnections());
      assertEquals(8, reply.length);
      assertEquals(HsmServer.E_NOT_LOGGED_IN, TestHsm.code(reply));
      assertNull(CipherService.SM6ECBEnc(new byte[16], new byte[16], 0));
    }
  }
}
