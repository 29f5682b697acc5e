package com.dalverio.jce.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.dalverio.jce.util.DASM1EncAndDec;
import org.junit.jupiter.api.Test;

/** No device answers: key generation reports an error instead of success. */
class NoDeviceTest {
  @Test
  void genSm1KeyReportsTheFailure() throws Exception {
    TestHsm.start().close();
    DASM1EncAndDec sm1 = new DASM1EncAndDec();
    assertEquals(1005, sm1.genSm1Key(5, 1));
    assertEquals(1005, sm1.getErrorCode());
  }
}
