package com.dalverio.jce.provider.util;

import com.dalverio.jce.provider.DAJCE;

import java.io.FileOutputStream;
import java.math.BigInteger;

public final class Util {

  private Util() {
  }

  /**
   * Appends the message to the file named by DAJCE.DAJCE_DEBUG_FILE_NAME (relative to the working
   * folder) while DAJCE.DAJCE_GetDebug() is true. A failure to write is ignored.
   */
  public static synchronized void Debug_Message(String message) {
    if (!DAJCE.DAJCE_GetDebug()) {
      return;
    }
    try (FileOutputStream out = new FileOutputStream(DAJCE.DAJCE_DEBUG_FILE_NAME, true)) {
      out.write(message.getBytes());
    } catch (Exception e) {
      // tracing must never break the caller
    }
  }

  /**
   * True when both arrays hold the same bytes (two nulls are equal).
   */
  public static boolean compareBytes(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  /**
   * DER length octets: one byte below 128, otherwise 0x80 + the number of length bytes, then the
   * length big-endian (e.g. 300 gives 82 01 2C).
   */
  public static byte[] inttoByteArray(int len) {
    if (len < 128) {
      return new byte[] { (byte) len };
    }
    int n = 0;
    for (int v = len; v != 0; v >>>= 8) {
      n++;
    }
    byte[] rv = new byte[n + 1];
    rv[0] = (byte) (0x80 + n);
    for (int i = n; i > 0; i--, len >>>= 8) {
      rv[i] = (byte) len;
    }
    return rv;
  }

  /**
   * The value as unsigned big-endian bytes, left-padded with zeros to len (a leading sign byte
   * is dropped).
   */
  public static byte[] toFixedLenByteArrayEcc(BigInteger value, int len) {
    byte[] b = value.toByteArray();
    byte[] rv = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, rv, len - n, n);
    return rv;
  }
}
