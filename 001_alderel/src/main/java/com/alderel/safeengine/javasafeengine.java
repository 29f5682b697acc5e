package com.alderel.safeengine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Java SafeEngine: key stores, signatures, digests, random, symmetric and RSA/SM2 encryption,
 * digital envelopes and X.509 certificate checks over JCE. The JDK can't read SM2 certificates or
 * keys, so certificates, SM3withSM2 in software and SM3 (when no installed provider has it) go
 * through a BouncyCastle provider of this class's own, which callers need not install.
 */
public class javasafeengine {
	private static final Provider BC = new BouncyCastleProvider();

	/** Alias of SM2 key pair N in an HSM vendor's KeyStore "SWKS1". */
	private static final String SM2_KEY = "SM2Key";

	// GM/T 0010 envelope: content types, SM2 encryption, and the symmetric algorithms (ECB)
	private static final ASN1ObjectIdentifier GM_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	private static final ASN1ObjectIdentifier GM_ENVELOPED_DATA = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");
	private static final ASN1ObjectIdentifier SM2_ENCRYPTION = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
	private static final ASN1ObjectIdentifier SM1_ECB = new ASN1ObjectIdentifier("1.2.156.10197.1.102.1");
	private static final ASN1ObjectIdentifier SSF33_ECB = new ASN1ObjectIdentifier("1.2.156.10197.1.103.1");

	public static javasafeengine getInstance() {
		return new javasafeengine();
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	// ---------------------------------------------------------------- key stores

	/**
	 * The store of that type from that provider, loaded from the file storeName, or from no stream
	 * when storeName is empty. Null on failure.
	 */
	public KeyStore getKeyStore(String storeType, String provider, String storeName, String pin) {
		try {
			KeyStore ks = KeyStore.getInstance(storeType, provider);
			if (isEmpty(storeName)) {
				ks.load(null, pin.toCharArray());
			} else {
				FileInputStream in = new FileInputStream(storeName);
				try {
					ks.load(in, pin.toCharArray());
				} finally {
					in.close();
				}
			}
			return ks;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Enumeration getAliasEnum(KeyStore ks) {
		try {
			return ks.aliases();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Certificate getCertFromStore(KeyStore ks, String alias, String pin) {
		try {
			return ks.getCertificate(alias);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Key getPrivateKeyFromStore(KeyStore ks, String alias, String pin) {
		try {
			return ks.getKey(alias, pin.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public PublicKey getPublicKeyFromStore(KeyStore ks, String alias) {
		try {
			return ks.getCertificate(alias).getPublicKey();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The internal keys of an HSM vendor's provider: its KeyStore "SWKS1", opened with no stream. */
	private KeyStore internalStore(String provider, String pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("SWKS1", provider);
		ks.load(null, pin.toCharArray());
		return ks;
	}

	// ---------------------------------------------------------------- signatures, digest, random

	public byte[] sign(byte[] data, PrivateKey key, String alg, String provider) {
		try {
			Signature s = Signature.getInstance(alg, provider);
			s.initSign(key);
			s.update(data);
			return s.sign();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] sign(byte[] data, KeyStore ks, String alias, String pin, String alg, String provider) {
		return sign(data, (PrivateKey) getPrivateKeyFromStore(ks, alias, pin), alg, provider);
	}

	public boolean verifySign(byte[] data, byte[] sign, String alg, Certificate cert, String provider) {
		try {
			return verify(Signature.getInstance(alg, provider), data, sign, cert);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static boolean verify(Signature s, byte[] data, byte[] sign, Certificate cert) throws Exception {
		s.initVerify(cert.getPublicKey());
		s.update(data);
		return s.verify(sign);
	}

	/** An empty provider means any installed provider, then BouncyCastle. */
	public byte[] digest(byte[] data, String alg, String provider) {
		try {
			MessageDigest md;
			if (!isEmpty(provider)) {
				md = MessageDigest.getInstance(alg, provider);
			} else {
				try {
					md = MessageDigest.getInstance(alg);
				} catch (NoSuchAlgorithmException e) {
					md = MessageDigest.getInstance(alg, BC);
				}
			}
			return md.digest(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] random(int len, String alg, String provider) {
		try {
			SecureRandom r = isEmpty(provider) ? SecureRandom.getInstance(alg) : SecureRandom.getInstance(alg, provider);
			byte[] b = new byte[len];
			r.nextBytes(b);
			return b;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---------------------------------------------------------------- symmetric and RSA encryption

	/** "SDBI" is Sdbi_old (16-byte key) whatever provider is named; another name is that provider's Cipher. */
	public byte[] encrypt(byte[] data, byte[] key, String alg, String provider) {
		return crypt(Cipher.ENCRYPT_MODE, data, key, alg, provider);
	}

	public byte[] decrypt(byte[] data, byte[] key, String alg, String provider) {
		return crypt(Cipher.DECRYPT_MODE, data, key, alg, provider);
	}

	private byte[] crypt(int mode, byte[] data, byte[] key, String alg, String provider) {
		try {
			if (alg.equalsIgnoreCase("SDBI")) {
				Sdbi_old sdbi = new Sdbi_old();
				return mode == Cipher.ENCRYPT_MODE ? sdbi.SDBIEncryptData(data, key) : sdbi.SDBIDecryptData(data, key);
			}
			Cipher c = isEmpty(provider) ? Cipher.getInstance(alg) : Cipher.getInstance(alg, provider);
			c.init(mode, new SecretKeySpec(key, alg.split("/")[0]));
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] encryptByPublicKey(PublicKey key, byte[] data, String alg, String provider) {
		return crypt(Cipher.ENCRYPT_MODE, key, data, alg, provider);
	}

	public byte[] decryptByPrivateKey(PrivateKey key, byte[] data, String alg, String provider) {
		return crypt(Cipher.DECRYPT_MODE, key, data, alg, provider);
	}

	private byte[] crypt(int mode, Key key, byte[] data, String transformation, String provider) {
		try {
			Cipher c = isEmpty(provider) ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
			c.init(mode, key);
			return c.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String base64Encode(byte[] data) {
		return Base64.toBase64String(data);
	}

	public byte[] base64Decode(String data) {
		return Base64.decode(data);
	}

	// ---------------------------------------------------------------- certificates

	/** An X.509 certificate (RSA or SM2) from DER or PEM bytes. */
	public Certificate getCertFromBuffer(byte[] cert) {
		try {
			return parseCert(cert);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Certificate parseCert(byte[] cert) throws Exception {
		return CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(cert));
	}

	/** The certificate's public key, encoded as a SubjectPublicKeyInfo. */
	public static byte[] getPublicKeyFromCert(byte[] cert) {
		try {
			return parseCert(cert).getPublicKey().getEncoded();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int verifyCert(byte[] cert, byte[] chain, int cfg) {
		X509Certificate c = (X509Certificate) getCertFromBuffer(cert);
		return c == null ? -1 : verifyCert(c, chain, cfg);
	}

	/**
	 * 1 when the certificate is within its validity period and, where the chain data (PKCS#7, or
	 * DER/PEM certificates; may be empty) holds certificates, it is signed by its issuer among them
	 * (within its validity, and a CA unless it is the self-signed root), and so on up the chain; 0 when
	 * a CRL in the chain data lists it; -1 otherwise.
	 */
	public int verifyCert(X509Certificate cert, byte[] chain, int cfg) {
		try {
			cert.checkValidity();
			List<X509Certificate> certs = new ArrayList<X509Certificate>();
			Collection<? extends CRL> crls = new ArrayList<CRL>();
			if (chain != null && chain.length > 0) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509", BC);
				for (Certificate c : cf.generateCertificates(new ByteArrayInputStream(chain))) {
					certs.add((X509Certificate) c);
				}
				try {
					crls = cf.generateCRLs(new ByteArrayInputStream(chain));
				} catch (Exception e) {
					// chain data without CRLs
				}
			}
			X509Certificate current = cert;
			for (int depth = 0; depth <= certs.size(); depth++) {
				X509Certificate issuer = null;
				boolean named = false;
				for (X509Certificate c : certs) {
					if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
						named = true;
						try {
							current.verify(c.getPublicKey(), BC);
							issuer = c;
							break;
						} catch (GeneralSecurityException e) {
							// another certificate with the issuer's name
						}
					}
				}
				if (issuer == null) {
					if (named || current == cert && !certs.isEmpty()) {
						return -1;
					}
					break;
				}
				issuer.checkValidity();
				if (issuer.getSubjectX500Principal().equals(issuer.getIssuerX500Principal())) {
					break;
				}
				if (issuer.getBasicConstraints() < 0) {
					return -1;
				}
				current = issuer;
			}
			for (CRL crl : crls) {
				if (crl.isRevoked(cert)) {
					return 0;
				}
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public String getCertExtInfo(String oid, byte[] cert) {
		return getCertExtInfo(oid, (X509Certificate) getCertFromBuffer(cert));
	}

	/** The extension's value as text: a string value gives its string, another value its hex; null when absent. */
	public String getCertExtInfo(String oid, X509Certificate cert) {
		try {
			byte[] ext = cert.getExtensionValue(oid);
			if (ext == null) {
				return null;
			}
			byte[] value = ASN1OctetString.getInstance(ext).getOctets();
			try {
				ASN1Primitive p = ASN1Primitive.fromByteArray(value);
				if (p instanceof ASN1String && !(p instanceof ASN1BitString)) {
					return ((ASN1String) p).getString();
				}
			} catch (Exception e) {
				// not ASN.1: shown as hex
			}
			return Hex.toHexString(value);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 1 version, 2 serial number (hex), 3 signature algorithm, 4-10 issuer C, O, ST, OU, CN, L, E,
	 * 11 not before, 12 not after, 13-19 subject C, O, OU, ST, CN, L, E, 20 public key (Base64),
	 * 22 subject telephone number. An absent name part gives ""; other items null.
	 */
	public String getCertDetail(int item, byte[] cert) {
		try {
			X509Certificate c = (X509Certificate) getCertFromBuffer(cert);
			X500Name issuer = X500Name.getInstance(c.getIssuerX500Principal().getEncoded());
			X500Name subject = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			switch (item) {
			case 1: return String.valueOf(c.getVersion());
			case 2: return c.getSerialNumber().toString(16);
			case 3: return BC.getProperty("Alg.Alias.Signature." + c.getSigAlgOID(), c.getSigAlgName());
			case 4: return namePart(issuer, BCStyle.C);
			case 5: return namePart(issuer, BCStyle.O);
			case 6: return namePart(issuer, BCStyle.ST);
			case 7: return namePart(issuer, BCStyle.OU);
			case 8: return namePart(issuer, BCStyle.CN);
			case 9: return namePart(issuer, BCStyle.L);
			case 10: return namePart(issuer, BCStyle.E);
			case 11: return time.format(c.getNotBefore());
			case 12: return time.format(c.getNotAfter());
			case 13: return namePart(subject, BCStyle.C);
			case 14: return namePart(subject, BCStyle.O);
			case 15: return namePart(subject, BCStyle.OU);
			case 16: return namePart(subject, BCStyle.ST);
			case 17: return namePart(subject, BCStyle.CN);
			case 18: return namePart(subject, BCStyle.L);
			case 19: return namePart(subject, BCStyle.E);
			case 20: return base64Encode(c.getPublicKey().getEncoded());
			case 22: return namePart(subject, BCStyle.TELEPHONE_NUMBER);
			default: return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String namePart(X500Name name, ASN1ObjectIdentifier oid) {
		RDN[] rdns = name.getRDNs(oid);
		if (rdns.length == 0) {
			return "";
		}
		ASN1Encodable value = rdns[0].getFirst().getValue();
		return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
	}

	/** Whole days from now to the not-after date; not positive once expired. */
	public int getValidDays(byte[] cert) {
		try {
			X509Certificate c = (X509Certificate) getCertFromBuffer(cert);
			return (int) ((c.getNotAfter().getTime() - System.currentTimeMillis()) / 86400000L);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	// ---------------------------------------------------------------- digital envelopes

	public byte[] envelope(int mode, byte[] data, KeyStore ks, String alias, String pin, String alg, String provider, String algProvider) {
		try {
			PrivateKey key = mode == 1 ? null : (PrivateKey) ks.getKey(alias, pin.toCharArray());
			return envelope(mode, data, ks.getCertificate(alias), key, alg, provider, algProvider);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] envelope(int mode, byte[] data, Certificate cert, PrivateKey key, String alg, String provider, String algProvider) {
		return envelope(mode, data, cert, key, alg, provider, algProvider, "", "");
	}

	/**
	 * Mode 1 seals data to the certificate: a random session key (SecureRandom ranAlg, default when
	 * empty) for encAlg (DES, TripleDES or SDBI, SDBI when empty), encrypted with alg of algProvider
	 * under the certificate's key. Mode 2 opens it with key. Layout: the encrypted key's length (4
	 * bytes), the encrypted key, the data encrypted as encrypt does.
	 */
	public byte[] envelope(int mode, byte[] data, Certificate cert, PrivateKey key, String alg, String provider,
			String algProvider, String ranAlg, String encAlg) {
		try {
			if (isEmpty(encAlg)) {
				encAlg = "SDBI";
			}
			Cipher c = Cipher.getInstance(alg, algProvider);
			if (mode == 1) {
				byte[] sessionKey = new byte[encAlg.indexOf("DES") == 0 ? 8 : encAlg.indexOf("TripleDES") >= 0 ? 24 : 16];
				(isEmpty(ranAlg) ? new SecureRandom() : SecureRandom.getInstance(ranAlg)).nextBytes(sessionKey);
				c.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
				byte[] encKey = c.doFinal(sessionKey);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeInt(encKey.length);
				out.write(encKey);
				out.write(encrypt(data, sessionKey, encAlg, ""));
				return bytes.toByteArray();
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			byte[] encKey = new byte[in.readInt()];
			in.readFully(encKey);
			c.init(Cipher.DECRYPT_MODE, key);
			return decrypt(in.readAllBytes(), c.doFinal(encKey), encAlg, "");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---------------------------------------------------------------- SM2 with an HSM's internal keys

	public byte[] signSM2(String alg, String provider, byte[] data, int keyNum) {
		try {
			return sign(data, (PrivateKey) internalStore(provider, "").getKey(SM2_KEY + keyNum, "".toCharArray()), alg, provider);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] signSM2withProvider(String provider, byte[] data, int keyNum) {
		return signSM2("SM3withSM2", provider, data, keyNum);
	}

	/** SM3withSM2 in software, with the certificate's key. */
	public boolean verifySignSM2(byte[] data, byte[] sign, byte[] cert) {
		try {
			return verify(Signature.getInstance("SM3withSM2", BC), data, sign, getCertFromBuffer(cert));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean verifySignSM2(String alg, String provider, int keyNum, byte[] data, byte[] sign) {
		try {
			return verifySign(data, sign, alg, internalStore(provider, "").getCertificate(SM2_KEY + keyNum), provider);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean verifySignKSSM2(String alg, String provider, byte[] data, byte[] sign, String pin, String alias) {
		try {
			return verifySign(data, sign, alg, internalStore(provider, pin).getCertificate(alias), provider);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean verifySignSM2ByCert(String alg, String provider, String certBase64, byte[] data, byte[] sign) {
		return verifySign(data, sign, alg, getCertFromBuffer(base64Decode(certBase64)), provider);
	}

	public byte[] encryptByPublicKeySM2(byte[] data, String provider, int keyNum) {
		try {
			return encryptByPublicKey(internalStore(provider, "").getCertificate(SM2_KEY + keyNum).getPublicKey(), data, "SM2", provider);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] decryptByPrivateKeySM2(byte[] data, int keyNum, String provider, String alg) {
		try {
			return decryptByPrivateKey((PrivateKey) internalStore(provider, "").getKey(SM2_KEY + keyNum, "".toCharArray()), data, alg, provider);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] symetryEncryptBySM2(byte[] data, String alg, String transformation, String provider, Key key) {
		return crypt(Cipher.ENCRYPT_MODE, key, data, transformation, provider);
	}

	/** The transformation from any installed provider that offers it. */
	public byte[] symetryDecryptBySM2(Key key, String transformation, byte[] data) {
		return crypt(Cipher.DECRYPT_MODE, key, data, transformation, "");
	}

	// ---------------------------------------------------------------- SM2 PKCS#7 envelopes (GM/T 0010)

	/** Seals to the given certificate with a session key from KeyGenerator alg of provider. */
	public byte[] encodeEnvelopeSM2_P7withProvider(byte[] data, byte[] cert, int keyNum, String provider, String alg) {
		try {
			return sealSM2P7(data, getCertFromBuffer(cert), KeyGenerator.getInstance(alg, provider).generateKey(), provider, provider);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Opens with internal SM2 key N. */
	public byte[] decodeEnvelopeSM2_P7withProvider(byte[] envelope, int keyNum, String provider, String alg) {
		try {
			PrivateKey key = (PrivateKey) internalStore(provider, "").getKey(SM2_KEY + keyNum, "".toCharArray());
			return openSM2P7(envelope, key, provider, provider, alg);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Mode 1 seals data under the session key to key N's certificate in ks; mode 2 opens with key N. */
	public byte[] envelopeSM2_P7(int mode, byte[] data, KeyStore ks, String provider, String symProvider, String pin, int keyNum, Key key) {
		try {
			if (mode == 1) {
				return sealSM2P7(data, ks.getCertificate(SM2_KEY + keyNum), key, provider, symProvider);
			}
			return openSM2P7(data, (PrivateKey) ks.getKey(SM2_KEY + keyNum, pin.toCharArray()), provider, symProvider, key.getAlgorithm());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private byte[] sealSM2P7(byte[] data, Certificate cert, Key sessionKey, String provider, String symProvider) throws Exception {
		String alg = sessionKey.getAlgorithm();
		ASN1ObjectIdentifier algId = alg.equalsIgnoreCase("SM1") ? SM1_ECB : alg.equalsIgnoreCase("SSF33") ? SSF33_ECB : null;
		if (algId == null) {
			throw new NoSuchAlgorithmException("No envelope OID for " + alg);
		}
		Cipher sm2 = Cipher.getInstance("SM2", provider);
		sm2.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
		byte[] encKey = sm2.doFinal(sessionKey.getEncoded());
		Cipher sym = Cipher.getInstance(alg + "/ECB/PKCS5Padding", symProvider);
		sym.init(Cipher.ENCRYPT_MODE, sessionKey);
		byte[] content = sym.doFinal(data);

		X509Certificate x509 = (X509Certificate) cert;
		IssuerAndSerialNumber rid = new IssuerAndSerialNumber(X500Name.getInstance(x509.getIssuerX500Principal().getEncoded()), x509.getSerialNumber());
		RecipientInfo recipient = new RecipientInfo(new KeyTransRecipientInfo(new RecipientIdentifier(rid),
				new AlgorithmIdentifier(SM2_ENCRYPTION), new DEROctetString(encKey)));
		EncryptedContentInfo encrypted = new EncryptedContentInfo(GM_DATA, new AlgorithmIdentifier(algId), new DEROctetString(content));
		EnvelopedData enveloped = new EnvelopedData(null, new DERSet(recipient), encrypted, (ASN1Set) null);
		return new ContentInfo(GM_ENVELOPED_DATA, enveloped).getEncoded(ASN1Encoding.DER);
	}

	private byte[] openSM2P7(byte[] envelope, PrivateKey key, String provider, String symProvider, String alg) throws Exception {
		EnvelopedData enveloped = EnvelopedData.getInstance(ContentInfo.getInstance(envelope).getContent());
		KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) RecipientInfo.getInstance(enveloped.getRecipientInfos().getObjectAt(0)).getInfo();
		Cipher sm2 = Cipher.getInstance("SM2", provider);
		sm2.init(Cipher.DECRYPT_MODE, key);
		SecretKeySpec sessionKey = new SecretKeySpec(sm2.doFinal(recipient.getEncryptedKey().getOctets()), alg);
		Cipher sym = Cipher.getInstance(alg + "/ECB/PKCS5Padding", symProvider);
		sym.init(Cipher.DECRYPT_MODE, sessionKey);
		return sym.doFinal(enveloped.getEncryptedContentInfo().getEncryptedContent().getOctets());
	}
}
