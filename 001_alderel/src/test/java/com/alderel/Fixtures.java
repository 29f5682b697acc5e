/*
 * Builds shared test inputs once, in a static initializer run on the first use of the class: an
 * RSA and an SM2 key pair for a self-signed CA and for a user certificate that CA issues, then DER
 * certificate files, PKCS#7 chain files and PKCS12 and JKS stores written under a fixtures
 * directory relative to the working directory. cert, p7 and store build further inputs from these
 * fields, and console runs a console program with scripted input and captured output.
 */
package com.alderel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test inputs (RSA and SM2 CAs, user certificates, stores, chain files) and a console driver. */
public final class Fixtures {
	public static final Provider BC = new BouncyCastleProvider();
	public static final long DAY = 86400000L;
	public static final String EXT_OID = "1.2.156.1.8888.148";

	public static KeyPair caKey, userKey, sm2CaKey, sm2UserKey;
	public static X509Certificate ca, user, sm2Ca, sm2User;

	static {
		// A failure is rethrown unchecked, so the class fails to initialize and every later use of
		// it fails as well.
		try {
			caKey = keyPair(false);
			userKey = keyPair(false);
			sm2CaKey = keyPair(true);
			sm2UserKey = keyPair(true);
			long now = System.currentTimeMillis();
			// The CAs are self-signed and, being made by the six-argument cert, have no
			// basicConstraints; verifyCert still accepts them because it stops at a self-signed
			// issuer before it checks the CA flag.
			ca = cert("C=CN,O=Alderel,CN=Alderel RSA CA", caKey.getPublic(), null, caKey.getPrivate(), now - DAY, now + 3650 * DAY);
			// The extra half day keeps getValidDays stable: it divides the remaining milliseconds
			// by DAY, so 100.5 days less the moments since now was read truncates to 100, and the
			// SM2 user's 30.5 days truncate to 30.
			user = cert("C=CN,ST=Shanghai,L=Pudong,O=Alderel,OU=Dev,CN=Zhang San,E=zs@example.com,TelephoneNumber=021-1234",
					userKey.getPublic(), ca, caKey.getPrivate(), now - DAY, now + 100 * DAY + DAY / 2);
			sm2Ca = cert("C=CN,O=Alderel,CN=Alderel SM2 CA", sm2CaKey.getPublic(), null, sm2CaKey.getPrivate(), now - DAY, now + 3650 * DAY);
			sm2User = cert("C=CN,O=Alderel,CN=Li Si", sm2UserKey.getPublic(), sm2Ca, sm2CaKey.getPrivate(), now - DAY, now + 30 * DAY + DAY / 2);
			new File("fixtures").mkdirs();
			write("fixtures/user.cer", user.getEncoded());
			write("fixtures/sm2user.cer", sm2User.getEncoded());
			write("fixtures/chain.spc", p7(null, ca));
			write("fixtures/sm2chain.spc", p7(null, sm2Ca));
			// Each store holds one entry, alias user, whose key password equals the store password
			// and whose chain is the user certificate then the CA.
			store("PKCS12", "fixtures/user.p12", "alderel123", userKey.getPrivate(), user, ca);
			store("JKS", "fixtures/user.jks", "12345678", userKey.getPrivate(), user, ca);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static KeyPair keyPair(boolean sm2) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance(sm2 ? "EC" : "RSA", BC);
		if (sm2) {
			g.initialize(new ECGenParameterSpec("sm2p256v1"));
		} else {
			g.initialize(2048);
		}
		return g.generateKeyPair();
	}

	/** A certificate with the custom extension EXT_OID; self-signed when issuer is null. */
	public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey signer, long from, long to)
			throws Exception {
		return cert(subject, key, issuer, signer, from, to, false);
	}

	/** As above; a CA (basicConstraints CA:TRUE) when ca is set. */
	public static X509Certificate cert(String subject, PublicKey key, X509Certificate issuer, PrivateKey signer, long from, long to,
			boolean ca) throws Exception {
		X500Name name = new X500Name(subject);
		// With no issuer the two names are equal, which is the self-signed form verifyCert stops
		// at; otherwise the issuer name is copied from the issuer's subject, so name matching
		// finds it.
		X500Name issuerName = issuer == null ? name : new JcaX509CertificateHolder(issuer).getSubject();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(System.nanoTime()),
				new Date(from), new Date(to), name, key);
		b.addExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(EXT_OID), false, new DERUTF8String("EMP-000123"));
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		// The algorithm follows the signer's key, not the subject's: an RSA signer gives
		// SHA256withRSA and an EC one SM3withSM2, so an SM2 key signed by an RSA key uses
		// SHA256withRSA.
		String alg = signer.getAlgorithm().equals("RSA") ? "SHA256withRSA" : "SM3withSM2";
		return new JcaX509CertificateConverter().setProvider(BC)
				.getCertificate(b.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(signer)));
	}

	/** A PKCS#7 (.spc) holding the certificates and, when revoked is given, the issuer's CRL listing it. */
	public static byte[] p7(X509Certificate revoked, X509Certificate... certs) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		for (X509Certificate c : certs) {
			g.addCertificate(new JcaX509CertificateHolder(c));
		}
		if (revoked != null) {
			// The CRL is always named as, and signed by, the RSA CA in ca and caKey, whatever
			// certificates are given, and it lists revoked by serial number.
			X509v2CRLBuilder crl = new X509v2CRLBuilder(new JcaX509CertificateHolder(ca).getSubject(), new Date());
			crl.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
			g.addCRL(crl.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(caKey.getPrivate())));
		}
		return g.generate(new CMSAbsentContent()).getEncoded();
	}

	public static void store(String type, String file, String pin, PrivateKey key, Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(null, null);
		ks.setKeyEntry("user", key, pin.toCharArray(), chain);
		try (FileOutputStream out = new FileOutputStream(file)) {
			ks.store(out, pin.toCharArray());
		}
	}

	public static void write(String file, byte[] data) throws Exception {
		Files.write(Paths.get(file), data);
	}

	public interface Main {
		void run() throws Exception;
	}

	/** Runs a console program with the typed lines as its input; gives what it printed. */
	public static String console(Main main, String... lines) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new TypedLines(lines));
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** Gives one line per read, as a person typing at the console does. */
	private static final class TypedLines extends InputStream {
		private final Deque<byte[]> lines = new ArrayDeque<byte[]>();

		TypedLines(String... typed) throws Exception {
			for (String line : typed) {
				lines.add((line + "\n").getBytes("UTF-8"));
			}
		}

		public int read() {
			byte[] b = new byte[1];
			// Masking with 0xff keeps bytes 128 to 255 positive, so only the end of input gives
			// -1.
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		public int read(byte[] b, int off, int len) {
			// Each call takes at most one queued line, so a reader that buffers System.in gets
			// only the current line, and later lines stay for later reads.
			byte[] line = lines.poll();
			if (line == null) {
				return -1;
			}
			int n = Math.min(len, line.length);
			System.arraycopy(line, 0, b, off, n);
			// A line longer than len has its rest put back on the front of the queue: for abc and
			// a newline with len 2, this call gives ab and the next call gives c and the newline.
			if (n < line.length) {
				lines.push(java.util.Arrays.copyOfRange(line, n, line.length));
			}
			return n;
		}
	}
}
