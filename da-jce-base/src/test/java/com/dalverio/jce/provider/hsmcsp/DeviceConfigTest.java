package com.dalverio.jce.provider.hsmcsp;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.provider.DAJCE;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

/** A dtcrypt.ini naming eleven devices and no ConnectCount: the counts size the pool. */
class DeviceConfigTest {

  @Test
  void elevenDevicesWithTheDefaultSocketCount() throws Exception {
    try (HsmServer hsm = TestHsm.start(TestHsm.PASSWORD)) {
      // user.home was already pointed at target/test-home by TestHsm.start, so this replaces the
      // ini that start just wrote.
      Path ini = Path.of(System.getProperty("user.home"), "dtcrypt.ini");
      Files.writeString(ini, "SserverIpAddresses = " + "127.0.0.1,".repeat(10) + "127.0.0.1;\nSocketTimeOut = 30;\n"
          + "PassWord = " + Base64.getEncoder().encodeToString(TestHsm.PASSWORD.getBytes()) + ";\n");
      byte[] reply = DASocketService.DASS_Transport(DAPackage.Pkg_Data_Get_Key_Status(1));
      assertEquals(0, TestHsm.code(reply));
      assertEquals(11, DAJCE.DEVICENUM);
      assertEquals(5, DAJCE.SOCKETNUM);
      assertEquals(55, hsm.loggedInConnections());
      DAJCE.DAJCE_End();
    }
  }
}
