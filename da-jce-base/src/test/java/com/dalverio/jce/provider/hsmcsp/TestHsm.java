/*
 * Writes a one-device dtcrypt.ini with two connections and a 30 timeout, then points user.home at
 * that folder and starts an HsmServer. The ini carries iniPassword in Base64, but the server
 * always expects PASSWORD.
 */
package com.dalverio.jce.provider.hsmcsp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import stubs.hsm.HsmServer;

/** Starts the HSM stand-in and points user.home at a folder whose dtcrypt.ini names it. */
public final class TestHsm {
  public static final String PASSWORD = "12345678";

  public static HsmServer start(String iniPassword) throws Exception {
    Path home = Path.of("target", "test-home").toAbsolutePath();
    Files.createDirectories(home);
    // Passing anything other than PASSWORD as iniPassword makes the pool's login fail, which
    // WrongPasswordTest relies on.
    Files.writeString(home.resolve("dtcrypt.ini"), "SserverIpAddresses = 127.0.0.1;\nConnectCount = 2;\n"
        + "SocketTimeOut = 30;\nPassWord = " + Base64.getEncoder().encodeToString(iniPassword.getBytes()) + ";\n");
    System.setProperty("user.home", home.toString());
    return new HsmServer(PASSWORD);
  }

  /**
   * Reads the result code of a reply through DAPackage.
   */
  public static int code(byte[] reply) {
    return DAPackage.UnPkg_Code(reply);
  }
}
