/*
 * Checks the slot-based SM1 helper against the HsmServer started once for the class, with slot 7
 * keyed up front, and the codes each refusal leaves in getErrorCode.
 */
package com.dalverio.jce.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.util.DASM1EncAndDec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.hsm.HsmServer;

class DASM1EncAndDecTest {
  static HsmServer hsm;
  static DASM1EncAndDec sm1;

  @BeforeAll
  static void start() throws Exception {
    hsm = TestHsm.start();
    sm1 = new DASM1EncAndDec();
    assertEquals(0, sm1.genSm1Key(7, 1));
  }

  @AfterAll
  static void stop() throws Exception {
    DAJCE.DAJCE_End();
    hsm.close();
  }

  @Test
  void genSm1KeyCodes() {
    // Slot 7 already holds a key, so 0 as second argument is refused with 1003; slot 8 below gives
    // 0 when fresh, then 1003.
    assertEquals(1003, sm1.genSm1Key(7, 0));
    assertEquals(1003, sm1.getErrorCode());
    // Slots run 1 to 300.
    assertEquals(1001, sm1.genSm1Key(0, 1));
    assertEquals(1001, sm1.genSm1Key(301, 1));
    assertEquals(0, new DASM1EncAndDec().genSm1Key(8, 0));
    assertEquals(1003, sm1.genSm1Key(8, 0));
  }

  @Test
  void padGivesTheDataBackPastOneBlock() {
    byte[] data = TestHsm.random(3000);
    byte[] enc = sm1.SM1EncPad(7, data);
    // 3000 is 8 past a multiple of 16, so 8 pad bytes give 3008, more than one server reply
    // carries.
    assertEquals(3008, enc.length);
    assertArrayEquals(data, sm1.SM1DecPad(7, enc));
  }

  @Test
  void noPadGivesTheDataBack() {
    byte[] data = TestHsm.random(32);
    byte[] enc = sm1.SM1EncNoPad(7, data);
    assertEquals(32, enc.length);
    assertArrayEquals(data, sm1.SM1DecNoPad(7, enc));
  }

  @Test
  void errorCodes() {
    DASM1EncAndDec s = new DASM1EncAndDec();
    assertNull(s.SM1EncPad(7, new byte[0]));
    assertEquals(2002, s.getErrorCode());
    assertNull(s.SM1EncPad(0, new byte[5]));
    assertEquals(2003, s.getErrorCode());
    assertNull(s.SM1DecPad(301, new byte[16]));
    assertEquals(3003, s.getErrorCode());
    // Sixteen zero bytes decrypt to a last byte of 0 (3005); a 2 after a 0 below gives 3006.
    assertNull(s.SM1DecPad(7, s.SM1EncNoPad(7, new byte[16])));
    assertEquals(3005, s.getErrorCode());
    byte[] badPad = new byte[16];
    badPad[15] = 2;
    assertNull(s.SM1DecPad(7, s.SM1EncNoPad(7, badPad)));
    assertEquals(3006, s.getErrorCode());
    assertNull(s.SM1EncNoPad(7, new byte[15]));
    assertEquals(4002, s.getErrorCode());
    assertNull(s.SM1DecNoPad(7, new byte[15]));
    assertEquals(5002, s.getErrorCode());
    // Slot 9 is never keyed, so the device's own code comes back.
    assertNull(s.SM1EncPad(9, new byte[5]));
    assertEquals(HsmServer.E_NO_KEY, s.getErrorCode());
  }
}
