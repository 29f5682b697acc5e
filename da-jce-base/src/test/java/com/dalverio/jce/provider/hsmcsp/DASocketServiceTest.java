/*
 * Checks the socket pool's life cycle against the test HSM server. The first transport logs in two
 * connections, which matches the ConnectCount of 2 that TestHsm writes. A key then made in slot 1
 * makes the status query answer 2. DAJCE_End must log every connection out and clear both socket
 * slots of device 0.
 */
package com.dalverio.jce.provider.hsmcsp;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.provider.DAJCE;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

class DASocketServiceTest {
  static HsmServer hsm;

  @BeforeAll
  static void start() throws Exception {
    hsm = TestHsm.start(TestHsm.PASSWORD);
  }

  @AfterAll
  static void stop() throws Exception {
    hsm.close();
  }

  @Test
  void logsInEverySocketCarriesRequestsAndLogsOutAtEnd() throws Exception {
    // The answer to a status query is an 8-byte reply, and code 0 means slot 1 holds no key yet.
    byte[] reply = DASocketService.DASS_Transport(DAPackage.Pkg_Data_Get_Key_Status(1));
    assertEquals(2, hsm.loggedInConnections());
    assertEquals(8, reply.length);
    assertEquals(0, TestHsm.code(reply));

    byte[] key = new byte[16];
    DASocketService.DASS_TransportFile(DAPackage.Pkg_Data_Gen_Key(1, key, 16));
    assertEquals(2, TestHsm.code(DASocketService.DASS_TransportFile(DAPackage.Pkg_Data_Get_Key_Status(1))));

    DAJCE.DAJCE_End();
    // Polls up to 100 times, 20 ms apart, so about two seconds. The server's logged-in count may
    // drop only after DAJCE_End has returned.
    for (int i = 0; i < 100 && hsm.loggedInConnections() > 0; i++) {
      Thread.sleep(20);
    }
    assertEquals(0, hsm.loggedInConnections());
    assertNull(DAJCE.DAJCE_Socket[0][0]);
    assertNull(DAJCE.DAJCE_Socket[0][1]);
  }
}
