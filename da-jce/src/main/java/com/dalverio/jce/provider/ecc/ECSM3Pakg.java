package com.dalverio.jce.provider.ecc;

import com.dalverio.jce.provider.hsmcsp.DAPackage;
import com.dalverio.jce.provider.hsmcsp.GeneralException;

/**
 * SM3 session packets in DAPackage's format. The head that the init reply gives goes with every
 * later packet of that session.
 */
public class ECSM3Pakg {

  /**
   * Opens a session; publicKey and curveNum are carried for the SM2 use of SM3 (a zero key: plain
   * SM3).
   */
  public byte[] Sm3_Init_Pkg(byte[] publicKey, int curveNum) {
    return DAPackage.Pkg_Data(DAPackage.CMD_SM3_INIT, 0, null, 0, null, 0, 0, 0, null, null, null, publicKey,
        curveNum, null);
  }

  /**
   * The session head from the init reply; an error reply throws.
   */
  public byte[] Sm3_init_UnPkg(byte[] reply) throws GeneralException {
    return DAPackage.UnPkg_Data(reply);
  }

  public byte[] Sm3_Updata_Pkg(byte[] data, byte[] sm3Head) {
    return DAPackage.Pkg_Data(DAPackage.CMD_SM3_UPDATE, 0, null, 0, data, data.length, 0, 0, null, sm3Head, null,
        null, 0, null);
  }

  /**
   * Checks an update reply; an error reply (or none) throws.
   */
  public byte[] Sm3_Updata_UnPkg(byte[] reply) throws GeneralException {
    return DAPackage.UnPkg_Data(reply);
  }

  public byte[] Sm3_Final_Pkg(byte[] sm3Head) {
    return DAPackage.Pkg_Data(DAPackage.CMD_SM3_FINAL, 0, null, 0, null, 0, 0, 0, null, sm3Head, null, null, 0,
        null);
  }

  /**
   * The 32-byte SM3 from the final reply; an error reply throws.
   */
  public byte[] Sm3_Final_UnPkg(byte[] reply) throws GeneralException {
    return DAPackage.UnPkg_Data(reply);
  }
}
