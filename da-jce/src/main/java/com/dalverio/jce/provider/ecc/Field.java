package com.dalverio.jce.provider.ecc;

import java.security.spec.ECField;

/**
 * The field of a DA JCE curve, known by its curve number: 5 for the 192-bit curve, 7 for the
 * 256-bit SM2 curve.
 */
public class Field implements ECField {
  private final int curveNum;

  public Field(int curveNum) {
    this.curveNum = curveNum;
  }

  public int getCurveNum() {
    return curveNum;
  }

  public int getFieldSize() {
    return curveNum == 5 ? 192 : 256;
  }
}
