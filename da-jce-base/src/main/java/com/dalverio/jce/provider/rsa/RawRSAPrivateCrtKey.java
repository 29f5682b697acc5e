/*
 * Holds the eight parts of an RSA private key in Chinese-remainder form as final fields, set once
 * by the constructor and read back through the RSAPrivateCrtKey getters. getEncoded turns them
 * into one DER byte array in two passes. It first sums the sizes from the innermost integers
 * outward, because each enclosing length prefix depends on what it wraps. It then writes every
 * piece front to back into an array of exactly that size.
 */
package com.dalverio.jce.provider.rsa;

import com.dalverio.jce.provider.util.Util;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

public final class RawRSAPrivateCrtKey implements  RSAPrivateCrtKey {
	private final BigInteger modulus;
	private final BigInteger privateExponent;
	private final BigInteger publicExponent;
	private final BigInteger primeP;
	private final BigInteger primeQ;
	private final BigInteger primeExponentP;
	private final BigInteger primeExponentQ;
	private final BigInteger crtCoefficient;

	/**
	 * Stores the references as given, with no check that the values belong together; a null
	 * argument is accepted here but makes getEncoded throw a NullPointerException when it calls
	 * toByteArray.
	 */
	public RawRSAPrivateCrtKey(BigInteger modulus, BigInteger publicExponent,
			BigInteger privateExponent, BigInteger primeP, BigInteger primeQ,
			BigInteger primeExponentP, BigInteger primeExponentQ,
			BigInteger crtCoefficient) {
		this.modulus = modulus;
		this.publicExponent = publicExponent;
		this.privateExponent = privateExponent;
		this.primeP = primeP;
		this.primeQ = primeQ;
		this.primeExponentP = primeExponentP;
		this.primeExponentQ = primeExponentQ;
		this.crtCoefficient = crtCoefficient;
	}

	public final BigInteger getPublicExponent() {
		return publicExponent;
	}

	public final BigInteger getPrimeP() {
		return primeP;
	}

	public final BigInteger getPrimeQ() {
		return primeQ;
	}

	public final BigInteger getPrimeExponentP() {
		return primeExponentP;
	}

	public final BigInteger getPrimeExponentQ() {
		return primeExponentQ;
	}

	public final BigInteger getCrtCoefficient() {
		return crtCoefficient;
	}

	@Override
	public final BigInteger getModulus() {
		return modulus;
	}

	@Override
	public final BigInteger getPrivateExponent() {
		return privateExponent;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	@Override
	public String getFormat() {
		Util.Debug_Message("RawRSAPrivateCrtKey.getFormat().\r\n");
		return "Raw";
	}

	// Builds a DER-encoded PKCS#8 private key (version, rsaEncryption id, RSAPrivateKey in an OCTET STRING).
	@Override
	public byte[] getEncoded() {
		Util.Debug_Message("RawRSAPrivateCrtKey.getEncoded().\r\n");
		int tl = 0;
		// toByteArray gives the minimal big-endian two's-complement form, so a value with its top
		// bit set gains a leading zero byte and reads as positive; the length prefix counts that
		// byte.
		byte[] nb = modulus.toByteArray();
		tl = tl + nb.length;
		byte[] nl = Util.inttoByteArray(nb.length);
		tl = tl + nl.length;
		byte[] eb = publicExponent.toByteArray();
		tl = tl + eb.length;
		byte[] el = Util.inttoByteArray(eb.length);
		tl = tl + el.length;
		byte[] db = privateExponent.toByteArray();
		tl = tl + db.length;
		byte[] dl = Util.inttoByteArray(db.length);
		tl = tl + dl.length;
		byte[] pb = primeP.toByteArray();
		tl = tl + pb.length;
		byte[] pl = Util.inttoByteArray(pb.length);
		tl = tl + pl.length;
		byte[] qb = primeQ.toByteArray();
		tl = tl + qb.length;
		byte[] ql = Util.inttoByteArray(qb.length);
		tl = tl + ql.length;
		byte[] epb = primeExponentP.toByteArray();
		tl = tl + epb.length;
		byte[] epl = Util.inttoByteArray(epb.length);
		tl = tl + epl.length;
		byte[] eqb = primeExponentQ.toByteArray();
		tl = tl + eqb.length;
		byte[] eql = Util.inttoByteArray(eqb.length);
		tl = tl + eql.length;
		byte[] ccb = crtCoefficient.toByteArray();
		tl = tl + ccb.length;
		byte[] ccl = Util.inttoByteArray(ccb.length);
		tl = tl + ccl.length;
		
		byte[] flag = new byte[] { 2, 1, 0 };
		// Adds one tag byte for each of the eight integers plus the version bytes, giving the
		// content size of the inner sequence.
		tl = tl + 8 + flag.length;
		byte[] kl = Util.inttoByteArray(tl);
		// The extra byte is the inner sequence tag written just before kl.
		tl = tl + kl.length + 1;
		byte[] k1l = Util.inttoByteArray(tl);
		byte[] rsa = new byte[] { 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1,1, 1, 5, 0, 4 };
		// Adds what sits between the outer sequence header and the inner sequence: its length
		// prefix, the fixed algorithm bytes and the outer version.
		tl = tl + k1l.length + rsa.length + flag.length;
		byte[] k2l = Util.inttoByteArray(tl);
		// The last byte is the outer sequence tag at the start; tl is now the exact size, so the
		// writes below fill rv with no gap or overflow.
		tl = tl + k2l.length + 1;
		byte[] rv = new byte[tl];
		int pos = 0;
		rv[pos++] = 48;
		System.arraycopy(k2l, 0, rv, pos, k2l.length);
		pos = pos + k2l.length;
		System.arraycopy(flag, 0, rv, pos, flag.length);
		pos = pos + flag.length;
		System.arraycopy(rsa, 0, rv, pos, rsa.length);
		pos = pos + rsa.length;
		System.arraycopy(k1l, 0, rv, pos, k1l.length);
		pos = pos + k1l.length;
		rv[pos++] = 48;
		System.arraycopy(kl, 0, rv, pos, kl.length);
		pos = pos + kl.length;
		// The same version bytes appear again, here as the first element inside the inner
		// sequence.
		System.arraycopy(flag, 0, rv, pos, flag.length);
		pos = pos + flag.length;
		
		// Each integer is written as tag, length prefix, then bytes, in the order modulus, public
		// exponent, private exponent, p, q, both prime exponents, coefficient; this must stay in
		// step with the size sum above.
		rv[pos++] = 2;
		System.arraycopy(nl, 0, rv, pos, nl.length);
		pos = pos + nl.length;
		System.arraycopy(nb, 0, rv, pos, nb.length);
		pos = pos + nb.length;
		
		rv[pos++] = 2;
		System.arraycopy(el, 0, rv, pos, el.length);
		pos = pos + el.length;
		System.arraycopy(eb, 0, rv, pos, eb.length);
		pos = pos + eb.length;
		
		rv[pos++] = 2;
		System.arraycopy(dl, 0, rv, pos, dl.length);
		pos = pos + dl.length;
		System.arraycopy(db, 0, rv, pos, db.length);
		pos = pos + db.length;
		
		rv[pos++] = 2;
		System.arraycopy(pl, 0, rv, pos, pl.length);
		pos = pos + pl.length;
		System.arraycopy(pb, 0, rv, pos, pb.length);
		pos = pos + pb.length;
		
		rv[pos++] = 2;
		System.arraycopy(ql, 0, rv, pos, ql.length);
		pos = pos + ql.length;
		System.arraycopy(qb, 0, rv, pos, qb.length);
		pos = pos + qb.length;
		
		rv[pos++] = 2;
		System.arraycopy(epl, 0, rv, pos, epl.length);
		pos = pos + epl.length;
		System.arraycopy(epb, 0, rv, pos, epb.length);
		pos = pos + epb.length;
		
		rv[pos++] = 2;
		System.arraycopy(eql, 0, rv, pos, eql.length);
		pos = pos + eql.length;
		System.arraycopy(eqb, 0, rv, pos, eqb.length);
		pos = pos + eqb.length;
		
		rv[pos++] = 2;
		System.arraycopy(ccl, 0, rv, pos, ccl.length);
		pos = pos + ccl.length;
		// pos is not advanced here because nothing follows the coefficient.
		System.arraycopy(ccb, 0, rv, pos, ccb.length);
		
		return rv;
	}

}
