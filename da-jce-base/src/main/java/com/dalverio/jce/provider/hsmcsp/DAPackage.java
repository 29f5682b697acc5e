package com.dalverio.jce.provider.hsmcsp;

import com.dalverio.jce.provider.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The device's packet format.
 *
 * <p>Request: a 4-byte big-endian length, then a body of that many bytes, with the fields of
 * Pkg_Data in order: cmd, keyNum, key, data, mode, iv, sessionHead, password, publicKey,
 * curveNum, privateKey. An int field is 4 bytes big-endian; a byte field is a 4-byte big-endian
 * length followed by that many bytes (a null array gives zero bytes of the given length).</p>
 *
 * <p>Reply (as DASocketService.DASS_Receive hands it over, its own 4 length bytes included):
 * bytes 0..3 the length of the rest, bytes 4..7 a code, then the data if any. Code 0 is success;
 * an error reply is the 8 bytes with the error code in 4..7. Key status and key generation
 * replies are 8 bytes with the status in 4..7 (status 0 no key, 2 key present; generation 0
 * done). Logout gets no reply.</p>
 */
public final class DAPackage {

  public static final int CMD_LOGIN = 0x11;
  public static final int CMD_LOGOUT = 0x12;
  public static final int CMD_KEY_STATUS = 0x21;
  public static final int CMD_GEN_KEY = 0x22;
  public static final int CMD_SCB2_ENC = 0x31;
  public static final int CMD_SCB2_DEC = 0x32;
  public static final int CMD_SM6_ENC = 0x41;
  public static final int CMD_SM6_DEC = 0x42;
  public static final int CMD_ECC_ENC = 0x51;
  public static final int CMD_ECC_DEC = 0x52;
  public static final int CMD_SM3_INIT = 0x61;
  public static final int CMD_SM3_UPDATE = 0x62;
  public static final int CMD_SM3_FINAL = 0x63;

  /** mode field: electronic code book or cipher block chaining */
  public static final int MODE_ECB = 0;
  public static final int MODE_CBC = 1;

  private DAPackage() {
  }

  /**
   * Packs one request. keyLen, dataLen and ivLen give how many bytes of key, data and iv go into
   * the packet.
   */
  public static byte[] Pkg_Data(int cmd, int keyNum, byte[] key, int keyLen, byte[] data, int dataLen, int mode,
      int ivLen, byte[] iv, byte[] sessionHead, String password, byte[] publicKey, int curveNum, byte[] privateKey) {
    Util.Debug_Message("DAPackage.Pkg_Data() => cmd: " + cmd + ".\r\n");
    try {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(body);
      out.writeInt(cmd);
      out.writeInt(keyNum);
      Pkg_Bytes(out, key, keyLen);
      Pkg_Bytes(out, data, dataLen);
      out.writeInt(mode);
      Pkg_Bytes(out, iv, ivLen);
      Pkg_Bytes(out, sessionHead, sessionHead == null ? 0 : sessionHead.length);
      byte[] pw = password == null ? null : password.getBytes("UTF-8");
      Pkg_Bytes(out, pw, pw == null ? 0 : pw.length);
      Pkg_Bytes(out, publicKey, publicKey == null ? 0 : publicKey.length);
      out.writeInt(curveNum);
      Pkg_Bytes(out, privateKey, privateKey == null ? 0 : privateKey.length);

      ByteArrayOutputStream packet = new ByteArrayOutputStream();
      new DataOutputStream(packet).writeInt(body.size());
      body.writeTo(packet);
      return packet.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void Pkg_Bytes(DataOutputStream out, byte[] b, int len) throws IOException {
    out.writeInt(len);
    byte[] field = new byte[len];
    if (b != null) {
      System.arraycopy(b, 0, field, 0, Math.min(len, b.length));
    }
    out.write(field);
  }

  /**
   * The data after the 8-byte head of a reply; an error reply (code not 0) throws.
   */
  public static byte[] UnPkg_Data(byte[] reply) throws GeneralException {
    if (reply == null || reply.length < 8) {
      throw new GeneralException("Bad reply from HSM!");
    }
    int code = UnPkg_Code(reply);
    if (code != 0) {
      Util.Debug_Message("----->> DAPackage.UnPkg_Data() => HSM error code: " + code + "\r\n");
      throw new GeneralException("HSM error code: " + code);
    }
    byte[] rv = new byte[reply.length - 8];
    System.arraycopy(reply, 8, rv, 0, rv.length);
    return rv;
  }

  /**
   * The code in bytes 4..7 of a reply.
   */
  public static int UnPkg_Code(byte[] reply) {
    return ((reply[4] & 0xff) << 24) | ((reply[5] & 0xff) << 16) | ((reply[6] & 0xff) << 8) | (reply[7] & 0xff);
  }

  public static byte[] Pkg_Data_Logout() {
    return Pkg_Data(CMD_LOGOUT, 0, null, 0, null, 0, 0, 0, null, null, null, null, 0, null);
  }

  /**
   * The reply text of a login: it starts with "Hello,host!" when the login is accepted.
   */
  public static byte[] UnPkg_Data_Login(byte[] reply) throws GeneralException {
    return UnPkg_Data(reply);
  }

  public static byte[] Pkg_Data_Get_Key_Status(int keyNum) {
    return Pkg_Data(CMD_KEY_STATUS, keyNum, null, 0, null, 0, 0, 0, null, null, null, null, 0, null);
  }

  /**
   * Stores key (keyLen bytes) as the SM1 key of slot keyNum.
   */
  public static byte[] Pkg_Data_Gen_Key(int keyNum, byte[] key, int keyLen) {
    return Pkg_Data(CMD_GEN_KEY, keyNum, key, keyLen, null, 0, 0, 0, null, null, null, null, 0, null);
  }

  /**
   * SM1 (SCB2) ECB encryption of dataLen bytes (a multiple of 16) with the key of slot keyNum.
   */
  public static byte[] Pkg_Data_SCB2ECBEncryptStd(int keyLen, int keyNum, byte[] data, int dataLen, byte[] key) {
    return Pkg_Data(CMD_SCB2_ENC, keyNum, key, keyLen, data, dataLen, MODE_ECB, 0, null, null, null, null, 0, null);
  }

  public static byte[] Pkg_Data_SCB2ECBDecryptStd(int keyLen, int keyNum, byte[] data, int dataLen, byte[] key) {
    return Pkg_Data(CMD_SCB2_DEC, keyNum, key, keyLen, data, dataLen, MODE_ECB, 0, null, null, null, null, 0, null);
  }

  public static byte[] UnPkg_Data_SCB2ECBEncryptStd(byte[] reply) throws GeneralException {
    return UnPkg_Data(reply);
  }

  public static byte[] UnPkg_Data_SCB2ECBDecryptStd(byte[] reply) throws GeneralException {
    return UnPkg_Data(reply);
  }
}
