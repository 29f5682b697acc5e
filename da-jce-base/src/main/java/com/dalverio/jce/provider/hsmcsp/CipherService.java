package com.dalverio.jce.provider.hsmcsp;

import com.dalverio.jce.provider.util.Util;

/**
 * SM6 and ECC operations done by the device. Each packs its request with DAPackage, sends it
 * through DASocketService.DASS_Transport and returns the data of the reply, or null on an error
 * reply.
 *
 * <p>ECC keys go in this byte form (SM2 curve, curve number 7): a public key is the 32-byte X
 * then the 32-byte Y (64 bytes, unsigned big-endian); a private key is the 32-byte private
 * value. An ECC ciphertext is 04 || X1 || Y1 (65 bytes) || C3 (32-byte SM3) || C2 (as long as
 * the data).</p>
 */
public final class CipherService {

  private static final int ECC_CURVE_NUM = 7;

  private CipherService() {
  }

  /**
   * SM6 ECB encryption of data (a multiple of 16 bytes) with the 16-byte key. keyNum is carried in
   * the packet; every caller passes 0 (the key given here is used).
   */
  public static byte[] SM6ECBEnc(byte[] key, byte[] data, int keyNum) throws Exception {
    Util.Debug_Message("CipherService.SM6ECBEnc().\r\n");
    return Transport(DAPackage.Pkg_Data(DAPackage.CMD_SM6_ENC, keyNum, key, key.length, data, data.length,
        DAPackage.MODE_ECB, 0, null, null, null, null, 0, null));
  }

  public static byte[] SM6ECBDec(byte[] key, byte[] data, int keyNum) throws Exception {
    Util.Debug_Message("CipherService.SM6ECBDec().\r\n");
    return Transport(DAPackage.Pkg_Data(DAPackage.CMD_SM6_DEC, keyNum, key, key.length, data, data.length,
        DAPackage.MODE_ECB, 0, null, null, null, null, 0, null));
  }

  /**
   * SM6 CBC encryption of data (a multiple of 16 bytes) with the 16-byte key and the ivLen-byte iv.
   */
  public static byte[] SM6CBCEnc(byte[] key, byte[] data, int keyNum, int ivLen, byte[] iv) throws Exception {
    Util.Debug_Message("CipherService.SM6CBCEnc().\r\n");
    return Transport(DAPackage.Pkg_Data(DAPackage.CMD_SM6_ENC, keyNum, key, key.length, data, data.length,
        DAPackage.MODE_CBC, ivLen, iv, null, null, null, 0, null));
  }

  public static byte[] SM6CBCDec(byte[] key, byte[] data, int keyNum, int ivLen, byte[] iv) throws Exception {
    Util.Debug_Message("CipherService.SM6CBCDec().\r\n");
    return Transport(DAPackage.Pkg_Data(DAPackage.CMD_SM6_DEC, keyNum, key, key.length, data, data.length,
        DAPackage.MODE_CBC, ivLen, iv, null, null, null, 0, null));
  }

  /**
   * ECC (SM2) encryption with the 64-byte public key X || Y.
   */
  public static byte[] EccEncData(byte[] publicKey, byte[] data) throws Exception {
    Util.Debug_Message("CipherService.EccEncData().\r\n");
    return Transport(DAPackage.Pkg_Data(DAPackage.CMD_ECC_ENC, 0, null, 0, data, data.length, 0, 0, null, null,
        null, publicKey, ECC_CURVE_NUM, null));
  }

  /**
   * ECC (SM2) decryption with the 32-byte private value.
   */
  public static byte[] EccDncData(byte[] privateKey, byte[] data) throws Exception {
    Util.Debug_Message("CipherService.EccDncData().\r\n");
    return Transport(DAPackage.Pkg_Data(DAPackage.CMD_ECC_DEC, 0, null, 0, data, data.length, 0, 0, null, null,
        null, null, ECC_CURVE_NUM, privateKey));
  }

  private static byte[] Transport(byte[] request) throws Exception {
    byte[] reply = DASocketService.DASS_Transport(request);
    try {
      return DAPackage.UnPkg_Data(reply);
    } catch (GeneralException e) {
      Util.Debug_Message("----->> CipherService => Error! " + e.getMessage() + "\r\n");
      return null;
    }
  }
}
