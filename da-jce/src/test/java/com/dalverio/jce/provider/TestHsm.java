/*
 * Shared setup for the provider tests: start writes a dtcrypt.ini naming the local server, points
 * user.home at it, installs the provider and binds a new HsmServer on port 6006, which each class
 * must close before the next start can bind again. random and sm2KeyPair give test data on
 * BouncyCastle's sm2p256v1 curve.
 */
package com.dalverio.jce.provider;

import com.dalverio.jce.provider.ecc.EcPrivateKey;
import com.dalverio.jce.provider.ecc.EcPublicKey;
import com.dalverio.jce.provider.ecc.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.Base64;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import stubs.hsm.HsmServer;

/** The HSM stand-in on 6006, user.home at a test folder naming it, the DAJCE provider installed. */
public final class TestHsm {
  public static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
  /**
   * The curve from BouncyCastle's parameters recast as a JDK ECParameterSpec, which EcPublicKey
   * and EcPrivateKey take.
   */
  public static final ECParameterSpec SM2_SPEC = new ECParameterSpec(
      new EllipticCurve(new Field(7), SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger()),
      new ECPoint(SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger()),
      SM2.getN(), SM2.getH().intValue());
  public static final SecureRandom RND = new SecureRandom();

  public static HsmServer start() throws Exception {
    return start("12345678");
  }

  /** The stand-in started with this password (dtcrypt.ini always gives 12345678). */
  public static HsmServer start(String password) throws Exception {
    Path home = Path.of("target", "test-home").toAbsolutePath();
    Files.createDirectories(home);
    Files.writeString(home.resolve("dtcrypt.ini"), "SserverIpAddresses = 127.0.0.1;\nConnectCount = 2;\n"
        + "SocketTimeOut = 30;\nPassWord = " + Base64.getEncoder().encodeToString("12345678".getBytes()) + ";\n");
    System.setProperty("user.home", home.toString());
    // addProvider does nothing when DAJCE is already installed, so repeated starts leave one copy.
    Security.addProvider(new DAJCE());
    return new HsmServer(password);
  }

  public static byte[] random(int n) {
    byte[] b = new byte[n];
    RND.nextBytes(b);
    return b;
  }

  /** An SM2 key pair: { EcPublicKey, EcPrivateKey }. */
  public static Object[] sm2KeyPair() {
    // A 255-bit random number plus 1, so d is at least 1 and below the curve order.
    BigInteger d = new BigInteger(255, RND).add(BigInteger.ONE);
    org.bouncycastle.math.ec.ECPoint q = SM2.getG().multiply(d).normalize();
    return new Object[] { new EcPublicKey(SM2_SPEC, q.getAffineXCoord().toBigInteger(),
        q.getAffineYCoord().toBigInteger()), new EcPrivateKey(SM2_SPEC, d) };
  }
}
