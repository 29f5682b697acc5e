/*
 * Checks javasafeengine on edge inputs: SDBI lengths and bad ciphertext, each verifyCert outcome,
 * certificate detail items, an RSA/DES envelope opened with the wrong key, the encoding of an SM2
 * PKCS#7 envelope, and a missing store file. Keys and certificates come from Fixtures; the SM2
 * envelope test also needs the HSM provider it names, holding internal keys 31 and 32.
 */
package com.alderel.safeengine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alderel.Fixtures;

import java.security.cert.X509Certificate;
import java.util.Random;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.junit.jupiter.api.Test;

class SafeEngineRulesTest {
	private final javasafeengine jse = new javasafeengine();

	@Test
	void sdbiOverSeveralBlocks() {
		byte[] data = new byte[3 * 4096 + 1000];
		new Random(1).nextBytes(data);
		byte[] key = jse.random(16, "SHA1PRNG", "");
		byte[] enc = jse.encrypt(data, key, "SDBI", "");
		// 13288 bytes is already a multiple of 8, yet the length is 13288 + 8 = 13296: a whole
		// block is added even when none is needed.
		assertEquals(data.length / 8 * 8 + 8, enc.length);
		// The provider name is ignored, because crypt handles SDBI before it looks at the
		// provider.
		assertArrayEquals(data, jse.decrypt(enc, key, "SDBI", "SunJCE"));
	}

	/** Ciphertext cut short of a block, or with no padding marker in its last block, gives null. */
	@Test
	void sdbiDecryptOfBadDataGivesNull() {
		byte[] key = jse.random(16, "SHA1PRNG", "");
		// Sixteen bytes encrypt to 24 by the rule above. Cutting to 23 leaves a partial block.
		// Cutting to 16 drops the last block, leaving a final block of bytes 2 that PKCS#5
		// unpadding would accept.
		byte[] enc = jse.encrypt(new byte[] { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, key, "SDBI", "");
		assertNull(jse.decrypt(java.util.Arrays.copyOf(enc, 23), key, "SDBI", ""));
		assertNull(jse.decrypt(java.util.Arrays.copyOf(enc, 16), key, "SDBI", ""));
	}

	@Test
	void verifyCertResults() throws Exception {
		long now = System.currentTimeMillis();
		X509Certificate expired = Fixtures.cert("CN=Old", Fixtures.userKey.getPublic(), Fixtures.ca, Fixtures.caKey.getPrivate(), now - 9 * Fixtures.DAY, now - Fixtures.DAY);
		X509Certificate forged = Fixtures.cert("CN=Forged", Fixtures.userKey.getPublic(), Fixtures.ca, Fixtures.userKey.getPrivate(), now - Fixtures.DAY, now + Fixtures.DAY);
		byte[] chain = Fixtures.p7(null, Fixtures.ca);
		assertEquals(1, jse.verifyCert(Fixtures.sm2User.getEncoded(), Fixtures.p7(null, Fixtures.sm2Ca), 0));
		assertEquals(1, jse.verifyCert(Fixtures.user, new byte[0], 0));
		// The chain ends at the self-signed CA, then the CRL from p7 lists the user's serial,
		// giving 0.
		assertEquals(0, jse.verifyCert(Fixtures.user, Fixtures.p7(Fixtures.user, Fixtures.ca), 0));
		assertEquals(-1, jse.verifyCert(expired, chain, 0));
		// A certificate with the issuer's name is present but its key does not verify this
		// signature, so named is set and the result is -1.
		assertEquals(-1, jse.verifyCert(forged, chain, 0));
		assertEquals(-1, jse.verifyCert(Fixtures.user, Fixtures.p7(null, Fixtures.sm2Ca), 0));
		// an end-entity certificate as issuer, an expired sub CA, and another CA with the issuer's name last
		X509Certificate byUser = Fixtures.cert("CN=By User", Fixtures.sm2UserKey.getPublic(), Fixtures.user, Fixtures.userKey.getPrivate(), now - Fixtures.DAY, now + Fixtures.DAY);
		// The user certificate verifies as issuer but is neither self-signed nor a CA, so
		// getBasicConstraints is negative and the result is -1.
		assertEquals(-1, jse.verifyCert(byUser, Fixtures.p7(null, Fixtures.ca, Fixtures.user), 0));
		X509Certificate oldSubCa = Fixtures.cert("CN=Old Sub CA", Fixtures.userKey.getPublic(), Fixtures.ca, Fixtures.caKey.getPrivate(), now - 9 * Fixtures.DAY, now - Fixtures.DAY, true);
		X509Certificate bySubCa = Fixtures.cert("CN=By Sub CA", Fixtures.sm2UserKey.getPublic(), oldSubCa, Fixtures.userKey.getPrivate(), now - Fixtures.DAY, now + Fixtures.DAY);
		// The signature verifies, then checkValidity throws for the expired sub CA, giving -1.
		assertEquals(-1, jse.verifyCert(bySubCa, Fixtures.p7(null, Fixtures.ca, oldSubCa), 0));
		X509Certificate subCa = Fixtures.cert("CN=Sub CA", Fixtures.userKey.getPublic(), Fixtures.ca, Fixtures.caKey.getPrivate(), now - Fixtures.DAY, now + Fixtures.DAY, true);
		X509Certificate bySub = Fixtures.cert("CN=By Sub", Fixtures.sm2UserKey.getPublic(), subCa, Fixtures.userKey.getPrivate(), now - Fixtures.DAY, now + Fixtures.DAY);
		X509Certificate sameName = Fixtures.cert("C=CN,O=Alderel,CN=Alderel RSA CA", Fixtures.userKey.getPublic(), null, Fixtures.userKey.getPrivate(), now - Fixtures.DAY, now + Fixtures.DAY);
		java.io.ByteArrayOutputStream certs = new java.io.ByteArrayOutputStream();
		for (X509Certificate c : new X509Certificate[] { subCa, Fixtures.ca, sameName }) {
			certs.write(c.getEncoded());
		}
		// These are concatenated DER certificates, not PKCS#7. The search finds subCa first. For
		// subCa's issuer name, ca comes before sameName and verifies, so the chain ends at the
		// self-signed CA and gives 1.
		assertEquals(1, jse.verifyCert(bySub, certs.toByteArray(), 0));
	}

	@Test
	void certDetailItems() throws Exception {
		byte[] rsa = Fixtures.user.getEncoded();
		byte[] sm2 = Fixtures.sm2User.getEncoded();
		assertEquals("3", jse.getCertDetail(1, sm2));
		assertEquals(Fixtures.sm2User.getSerialNumber().toString(16), jse.getCertDetail(2, sm2));
		assertEquals("SM3WITHSM2", jse.getCertDetail(3, sm2));
		assertEquals("Alderel SM2 CA", jse.getCertDetail(8, sm2));
		assertEquals("Li Si", jse.getCertDetail(17, sm2));
		// The SM2 user's subject has no ST part, giving an empty string, not null.
		assertEquals("", jse.getCertDetail(16, sm2));
		assertEquals(jse.base64Encode(Fixtures.sm2User.getPublicKey().getEncoded()), jse.getCertDetail(20, sm2));
		assertEquals("Pudong", jse.getCertDetail(18, rsa));
		assertEquals("zs@example.com", jse.getCertDetail(19, rsa));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Fixtures.user.getNotAfter()), jse.getCertDetail(12, rsa));
		assertNull(jse.getCertDetail(21, rsa));
	}

	@Test
	void envelopeWithDesAndWrongKey() throws Exception {
		// DES at index 0 of encAlg gives an 8-byte session key.
		byte[] sealed = jse.envelope(1, "des text".getBytes(), Fixtures.user, null, "RSA", "SUN", "SunJCE", "SHA1PRNG", "DES");
		assertArrayEquals("des text".getBytes(), jse.envelope(2, sealed, Fixtures.user, Fixtures.userKey.getPrivate(), "RSA", "SUN", "SunJCE", "", "DES"));
		// Decrypting the session key with a fresh RSA key fails, and envelope returns null.
		assertNull(jse.envelope(2, sealed, Fixtures.user, Fixtures.keyPair(false).getPrivate(), "RSA", "SUN", "SunJCE", "", "DES"));
	}

	@Test
	void sm2P7EnvelopeFormAndOtherKey() throws Exception {
		byte[] cert = jse.getKeyStore("SWKS1", "SwxaJCE", "", "").getCertificate("SM2Key31").getEncoded();
		// keyNum is not read when sealing; the recipient is the certificate of internal key 31.
		byte[] sealed = jse.encodeEnvelopeSM2_P7withProvider("p7 text".getBytes(), cert, 0, "SwxaJCE", "SSF33");
		ContentInfo info = ContentInfo.getInstance(sealed);
		EnvelopedData enveloped = EnvelopedData.getInstance(info.getContent());
		// These are javasafeengine's GM_ENVELOPED_DATA, SSF33_ECB and SM2_ENCRYPTION, the
		// identifiers sealSM2P7 writes for an SSF33 session key.
		assertEquals("1.2.156.10197.6.1.4.2.3", info.getContentType().getId());
		assertEquals("1.2.156.10197.1.103.1", enveloped.getEncryptedContentInfo().getContentEncryptionAlgorithm().getAlgorithm().getId());
		KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) RecipientInfo.getInstance(enveloped.getRecipientInfos().getObjectAt(0)).getInfo();
		assertEquals("1.2.156.10197.1.301.3", recipient.getKeyEncryptionAlgorithm().getAlgorithm().getId());
		assertArrayEquals("p7 text".getBytes(), jse.decodeEnvelopeSM2_P7withProvider(sealed, 31, "SwxaJCE", "SSF33"));
		// Opening with internal key 32 fails, and the exception is turned into null.
		assertNull(jse.decodeEnvelopeSM2_P7withProvider(sealed, 32, "SwxaJCE", "SSF33"));
	}

	@Test
	void missingStoreFileGivesNull() {
		assertNull(jse.getKeyStore("JKS", "SUN", "fixtures/none.jks", "12345678"));
	}
}
