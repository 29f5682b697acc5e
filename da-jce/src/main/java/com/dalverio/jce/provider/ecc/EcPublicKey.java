/*
 * Holds an elliptic-curve public point with its curve and encodes it as an X.509
 * SubjectPublicKeyInfo whose key bits are an uncompressed point. The spec-based constructor keeps
 * the whole ECParameterSpec and takes the curve from it. The curve-based constructor stores only
 * the curve, so getParams returns null. getEncoded reads a curve number from the spec's field to
 * pick the coordinate width, then DER-writes the structure into a byte array.
 */
package com.dalverio.jce.provider.ecc;

import com.dalverio.jce.provider.asn1.DEROutputStream;
import com.dalverio.jce.provider.asn1.pkcs.PKCSObjectIdentifiers;
import com.dalverio.jce.provider.asn1.x509.AlgorithmIdentifier;
import com.dalverio.jce.provider.asn1.x509.SubjectPublicKeyInfo;
import com.dalverio.jce.provider.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public final class EcPublicKey implements ECPublicKey {
	private final BigInteger x;// Pub key X value
	private final BigInteger y;// Pub key Y Value
	private EllipticCurve curve;
	private ECParameterSpec ecSpec;
	private String algorithm = "ECC";

	public EcPublicKey(EllipticCurve curve, BigInteger x, BigInteger y) {
		this.x = x;
		this.y = y;
		this.curve = curve;
	}

	public EcPublicKey(ECParameterSpec ecSpec, BigInteger x, BigInteger y) {
		this.x = x;
		this.y = y;
		this.ecSpec = ecSpec;
		this.curve = ecSpec.getCurve();
	}

	public ECPoint getW() {
		return new ECPoint(x, y);
	}

	public EllipticCurve getCurve() {
		return curve;
	}

	public ECParameterSpec getParams() {
		return ecSpec;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getFormat() {
		return "X.509";
	}

	public byte[] getEncoded() {
		int len = 0;

		// Set curve type
		Field field = (Field) ecSpec.getCurve().getField();
		// Only curve numbers 5 and 7 are accepted, giving 24-byte and 32-byte coordinates; any
		// other value throws RuntimeException before anything is encoded.
		int curveNum = field.getCurveNum();
		if (curveNum == 5) {
			len = 24;
		} else if (curveNum == 7) {
			len = 32;
		} else {
			throw new RuntimeException("Error Curve !");
		}

		// Set keys as an uncompressed point: 0x04 || X || Y
		byte[] bGxI = Util.toFixedLenByteArrayEcc(x, 32);
		byte[] bGyI = Util.toFixedLenByteArrayEcc(y, 32);
		byte[] b = new byte[2 * len + 1];
		b[0] = 0x04;
		// Copying from offset 32 - len keeps the low len bytes of each 32-byte array. For curve 5
		// the result is 49 bytes: 0x04, then X bytes 8 to 31, then Y bytes 8 to 31.
		System.arraycopy(bGxI, 32 - len, b, 1, len);
		System.arraycopy(bGyI, 32 - len, b, len + 1, len);
		BigInteger pubKeyBigInt = new BigInteger(1, b);

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);

		SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.ecEncryption, PKCSObjectIdentifiers.ecCurveID), b);

		try {
			dOut.writeObject(info);
			dOut.close();
		} catch (IOException e) {
			throw new RuntimeException("Error encoding E public key");
		}

		return bOut.toByteArray();
	}
}
