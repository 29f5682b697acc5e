package com.dalverio.jce.provider.asn1.pkcs;

import com.dalverio.jce.provider.asn1.ASN1ObjectIdentifier;

/**
 * The object identifiers the DA JCE keys are encoded with.
 */
public interface PKCSObjectIdentifiers {
  /** id-ecPublicKey */
  ASN1ObjectIdentifier ecEncryption = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
  /** the SM2 curve (sm2p256v1) */
  ASN1ObjectIdentifier ecCurveID = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
}
