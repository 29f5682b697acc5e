/*
 * STAND-IN for the JCE providers of the HSM makers that the SafeEngine code names: SwxaJCE,
 * DatechCrypto and FishermanJCE. Their devices can't be had here, so this one provider class is
 * installed under each of the three names (stubs/vendors.java.security calls configure(name)) and
 * hands the work to BouncyCastle and the JDK. SM1 and SSF33 are implemented by no package: SM4
 * stands in for both. The device's internal keys (SM2 key N, RSA key N) are made on first use and
 * kept in the file named by the system property vendor.keyfile (default ~/.vendor-jce-keys), so a
 * later run finds the same key N.
 */
package stubs.jce;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class VendorProvider extends Provider {
	static final Provider BC = new BouncyCastleProvider();

	public VendorProvider() {
		this("VendorJCE");
	}

	VendorProvider(String name) {
		super(name, "1.0", "Stand-in for the " + name + " HSM provider");
		add("KeyStore", "SWKS1", InternalKeyStore::new);
		add("KeyPairGenerator", "RSA", RsaGenerator::new);
		for (String alg : new String[] { "RND", "TrueRandom" }) {
			add("SecureRandom", alg, KeyRandom::new);
		}
		add("Signature", "SM3withSM2", () -> new Sig("SM3withSM2", BC));
		for (String alg : new String[] { "SHA1withRSA", "SHA1/RSA" }) {
			add("Signature", alg, () -> new Sig("SHA1withRSA", Security.getProvider("SunRsaSign")));
		}
		add("Signature", "SHA-256/RSA/PKCS#1", () -> new Sig("SHA256withRSA", Security.getProvider("SunRsaSign")));
		add("Cipher", "SM2", () -> new Ciph("SM2", BC));
		add("Cipher", "RSA", () -> new Ciph("RSA", Security.getProvider("SunJCE")));
		for (String alg : new String[] { "SM1", "SSF33" }) {
			// Calling SM1 or SSF33 here runs SM4 with the same key bytes. The results therefore
			// never match what a real SM1 or SSF33 device produces, and data encrypted on a real
			// device will not decrypt here.
			add("Cipher", alg, () -> new Ciph("SM4", BC));
			add("KeyGenerator", alg, () -> new KeyGen(alg));
		}
	}

	@Override
	public Provider configure(String name) {
		return new VendorProvider(name);
	}

	/**
	 * SecureRandom RsaKey<N> and RSKey<N> exist for any N; RsaKey<N> selects internal RSA key N for
	 * KeyPairGenerator RSA.
	 */
	@Override
	public synchronized Service getService(String type, String algorithm) {
		if (type.equals("SecureRandom") && algorithm.matches("(RsaKey|RSKey)\\d+")) {
			return new Svc(this, type, algorithm, KeyRandom::new);
		}
		return super.getService(type, algorithm);
	}

	private void add(String type, String algorithm, Supplier<Object> spi) {
		putService(new Svc(this, type, algorithm, spi));
	}

	private static class Svc extends Service {
		private final Supplier<Object> spi;

		Svc(Provider provider, String type, String algorithm, Supplier<Object> spi) {
			super(provider, type, algorithm, VendorProvider.class.getName(), null, null);
			this.spi = spi;
		}

		@Override
		public Object newInstance(Object constructorParameter) {
			return spi.get();
		}
	}

	// ---- the device's internal keys, kept in one file of lines "<name>=<Base64>" ----

	private static File keyFile() {
		return new File(System.getProperty("vendor.keyfile", System.getProperty("user.home") + "/.vendor-jce-keys"));
	}

	private static Map<String, String> readKeys() throws Exception {
		Map<String, String> keys = new TreeMap<>();
		if (keyFile().exists()) {
			for (String line : Files.readAllLines(keyFile().toPath())) {
				int at = line.indexOf('=');
				if (at > 0) {
					keys.put(line.substring(0, at), line.substring(at + 1));
				}
			}
		}
		return keys;
	}

	private static void writeKeys(Map<String, String> keys) throws Exception {
		try (FileWriter out = new FileWriter(keyFile())) {
			for (Map.Entry<String, String> e : keys.entrySet()) {
				out.write(e.getKey() + "=" + e.getValue() + "\n");
			}
		}
	}

	/** SM2 key pair N (alias SM2Key<N>): its private key and a self-signed SM3withSM2 certificate. */
	static synchronized KeyStore.PrivateKeyEntry sm2Key(String alias) throws Exception {
		Map<String, String> keys = readKeys();
		if (!keys.containsKey(alias + ".key")) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
			g.initialize(new ECGenParameterSpec("sm2p256v1"));
			KeyPair kp = g.generateKeyPair();
			X500Name name = new X500Name("CN=" + alias);
			long now = System.currentTimeMillis();
			byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
					new Date(now + 3650L * 86400000L), name, kp.getPublic())
					.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(kp.getPrivate())).getEncoded();
			keys.put(alias + ".key", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()));
			keys.put(alias + ".cert", Base64.getEncoder().encodeToString(cert));
			writeKeys(keys);
		}
		PrivateKey key = KeyFactory.getInstance("EC", BC)
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.get(alias + ".key"))));
		Certificate cert = CertificateFactory.getInstance("X.509", BC)
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(keys.get(alias + ".cert"))));
		return new KeyStore.PrivateKeyEntry(key, new Certificate[] { cert });
	}

	/** RSA key pair N (name RsaKey<N>), made with the given size the first time. */
	static synchronized KeyPair rsaKey(String name, int bits) throws Exception {
		Map<String, String> keys = readKeys();
		if (!keys.containsKey(name + ".key")) {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
			g.initialize(bits);
			KeyPair kp = g.generateKeyPair();
			keys.put(name + ".key", Base64.getEncoder().encodeToString(kp.getPrivate().getEncoded()));
			keys.put(name + ".pub", Base64.getEncoder().encodeToString(kp.getPublic().getEncoded()));
			writeKeys(keys);
		}
		KeyFactory f = KeyFactory.getInstance("RSA", "SunRsaSign");
		return new KeyPair(f.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.get(name + ".pub")))),
				f.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keys.get(name + ".key")))));
	}

	/** KeyStore SWKS1: the internal SM2 keys; aliases lists those made so far. */
	public static class InternalKeyStore extends KeyStoreSpi {
		private static boolean isInternal(String alias) {
			return alias != null && alias.matches("SM2Key\\d+");
		}

		private static KeyStore.PrivateKeyEntry entry(String alias) {
			try {
				return isInternal(alias) ? sm2Key(alias) : null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		private static List<String> made() {
			List<String> aliases = new ArrayList<>();
			try {
				for (String name : readKeys().keySet()) {
					if (name.endsWith(".cert")) {
						aliases.add(name.substring(0, name.length() - 5));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return aliases;
		}

		public Key engineGetKey(String alias, char[] password) {
			KeyStore.PrivateKeyEntry e = entry(alias);
			return e == null ? null : e.getPrivateKey();
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			KeyStore.PrivateKeyEntry e = entry(alias);
			return e == null ? null : e.getCertificateChain();
		}

		public Certificate engineGetCertificate(String alias) {
			KeyStore.PrivateKeyEntry e = entry(alias);
			return e == null ? null : e.getCertificate();
		}

		public Date engineGetCreationDate(String alias) {
			return null;
		}

		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Internal keys are made by the device");
		}

		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Internal keys are made by the device");
		}

		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Internal keys are made by the device");
		}

		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("Internal keys are made by the device");
		}

		public Enumeration<String> engineAliases() {
			return Collections.enumeration(made());
		}

		public boolean engineContainsAlias(String alias) {
			return made().contains(alias);
		}

		public int engineSize() {
			return made().size();
		}

		public boolean engineIsKeyEntry(String alias) {
			return made().contains(alias);
		}

		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		public void engineStore(OutputStream stream, char[] password) {
		}

		public void engineLoad(InputStream stream, char[] password) {
		}
	}

	/** SecureRandom RND, TrueRandom, RSKey<N> and RsaKey<N>: random bytes; RsaKey<N> also names internal RSA key N. */
	public static class KeyRandom extends SecureRandomSpi {
		private final SecureRandom random = new SecureRandom();

		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		protected byte[] engineGenerateSeed(int numBytes) {
			return random.generateSeed(numBytes);
		}
	}

	/** KeyPairGenerator RSA: internal key N when initialised with SecureRandom RsaKey<N> of this provider. */
	public static class RsaGenerator extends KeyPairGeneratorSpi {
		private int bits = 2048;
		private SecureRandom random;

		public void initialize(int keysize, SecureRandom random) {
			this.bits = keysize;
			this.random = random;
		}

		public KeyPair generateKeyPair() {
			try {
				if (random != null && random.getProvider() instanceof VendorProvider) {
					return rsaKey(random.getAlgorithm(), bits);
				}
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				g.initialize(bits, random == null ? new SecureRandom() : random);
				return g.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A Signature of another provider under this provider's name. */
	public static class Sig extends SignatureSpi {
		private final Signature sig;

		Sig(String algorithm, Provider provider) {
			try {
				sig = Signature.getInstance(algorithm, provider);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			sig.initVerify(publicKey);
		}

		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			sig.initSign(privateKey);
		}

		protected void engineUpdate(byte b) throws SignatureException {
			sig.update(b);
		}

		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			sig.update(b, off, len);
		}

		protected byte[] engineSign() throws SignatureException {
			return sig.sign();
		}

		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return sig.verify(sigBytes);
		}

		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new UnsupportedOperationException();
		}

		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new UnsupportedOperationException();
		}
	}

	/** A Cipher of another provider (SM4 for SM1 and SSF33) under this provider's name. */
	public static class Ciph extends CipherSpi {
		private final String algorithm;
		private final Provider provider;
		private String mode;
		private String padding;
		private Cipher cipher;

		Ciph(String algorithm, Provider provider) {
			this.algorithm = algorithm;
			this.provider = provider;
		}

		private Key open(Key key) throws InvalidKeyException {
			try {
				String t = algorithm + (mode == null ? "" : "/" + mode + "/" + (padding == null ? "PKCS5Padding" : padding));
				cipher = Cipher.getInstance(t, provider);
			} catch (Exception e) {
				throw new InvalidKeyException(e);
			}
			return key instanceof SecretKey ? new SecretKeySpec(key.getEncoded(), algorithm) : key;
		}

		protected void engineSetMode(String mode) {
			this.mode = mode;
		}

		protected void engineSetPadding(String padding) {
			this.padding = padding;
		}

		protected int engineGetBlockSize() {
			return cipher == null ? 0 : cipher.getBlockSize();
		}

		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		protected byte[] engineGetIV() {
			return cipher == null ? null : cipher.getIV();
		}

		protected AlgorithmParameters engineGetParameters() {
			return cipher == null ? null : cipher.getParameters();
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			Key k = open(key);
			cipher.init(opmode, k, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, java.security.InvalidAlgorithmParameterException {
			Key k = open(key);
			cipher.init(opmode, k, params, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException, java.security.InvalidAlgorithmParameterException {
			Key k = open(key);
			cipher.init(opmode, k, params, random);
		}

		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			return cipher.update(input, inputOffset, inputLen);
		}

		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
				throws javax.crypto.ShortBufferException {
			return cipher.update(input, inputOffset, inputLen, output, outputOffset);
		}

		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
				throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen);
		}

		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
				throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}

	/** KeyGenerator SM1 and SSF33: 128-bit keys, whatever size init asks. */
	public static class KeyGen extends KeyGeneratorSpi {
		private final String algorithm;
		private SecureRandom random = new SecureRandom();

		KeyGen(String algorithm) {
			this.algorithm = algorithm;
		}

		protected void engineInit(SecureRandom random) {
			if (random != null) {
				this.random = random;
			}
		}

		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			engineInit(random);
		}

		protected void engineInit(int keysize, SecureRandom random) {
			engineInit(random);
		}

		protected SecretKey engineGenerateKey() {
			byte[] key = new byte[16];
			random.nextBytes(key);
			return new SecretKeySpec(key, algorithm);
		}
	}
}
