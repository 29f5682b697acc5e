package com.dalverio.jce.provider;

import com.dalverio.jce.provider.hsmcsp.DASocketService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Provider;

public class DAJCE extends Provider
{
  public static int SOCKETNUM = 300;
  public static int DEVICENUM = 10;
  public static Socket [][] DAJCE_Socket;
  public static InputStream [][] DAJCE_InputStreams;
  public static OutputStream [][] DAJCE_OutputStreams;
  public static int DAJCE_DEBUG_VERSION = 1;
  public static String DAJCE_DEBUG_FILE_NAME = "dajce";
  public static final int RSA_NO_PADDING = 1;
  /**
   * PKCS#1 padding is 0 and no padding is 1, not the other way round.
   */
  public static final int RSA_PKCS1_PADDING = 0;
  public static final int RSA_RAW = 2;
  public static String AllmodeName;
  public static String SYM_ALG;
  public static boolean GEN_REAL_KEYPAIR;

  /**
   * The JCE provider "DAJCE": its SPIs (in the da-jce module) do the work through the device.
   */
  public DAJCE()
  {
    super("DAJCE", "1.0", "DA JCE provider (SM6, ECC, SM3 and SCB2 through the HSM)");
    put("Cipher.SM6", "com.dalverio.jce.provider.cipher.SM6");
    put("Cipher.ECC", "com.dalverio.jce.provider.ecc.ECC_Cipher");
    put("MessageDigest.SM3", "com.dalverio.jce.provider.md.SM3");
    put("KeyGenerator.SM6", "com.dalverio.jce.provider.key.SM6KeyGenerator");
    put("SecretKeyFactory.SM6", "com.dalverio.jce.provider.keyfactory.SM6KeyFactory");
    put("SecretKeyFactory.SCB2", "com.dalverio.jce.provider.keyfactory.SCB2KeyFactory");
  }
  
  public static void DAJCE_End()
  {
    DASocketService.DASS_End();
  }
  
  public static boolean DAJCE_GetDebug()
  {
    // Any value other than 1 counts as debug off.
    if(DAJCE_DEBUG_VERSION == 1)
		  return true;
	  else
		  return false;
  }
  
  public static void DAJCE_SetDebug(boolean dd)
  {
    if(dd)  
      DAJCE_DEBUG_VERSION = 1;
    else
      DAJCE_DEBUG_VERSION = 0;
  }
  
  static
  {  
    // The arrays are sized once, at class load. Changing SOCKETNUM or DEVICENUM later does not
    // resize them; DASocketService sizes them again once it has read the counts.
    DAJCE_Socket = new Socket[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    DAJCE_InputStreams = new InputStream[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
    DAJCE_OutputStreams = new OutputStream[DAJCE.DEVICENUM][DAJCE.SOCKETNUM];
  }
}
