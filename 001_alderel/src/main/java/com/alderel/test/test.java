/*
 * Runs an interactive console test bench for the javasafeengine class. main shows a menu, reads a
 * choice from standard input and calls one static test routine. Each routine asks for its own
 * parameters through getInput, creates its own engine, runs one group of operations (signing,
 * symmetric ciphers, digests, certificate checks, RSA and envelope encryption) and prints the
 * outcome. Routines share no state; they only share System.in and the providers installed when the
 * class loads. Two choices that the menu does not list build a key store from a certificate file
 * and run a fixed scripted sequence against files at fixed paths.
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Holds only static routines and is used without an instance; main calls each routine through the
 * class name.
 */
public class test {	
	static {
		// The static block runs once when the class loads, so the Bouncy Castle provider is
		// registered before main reads any input and its algorithm names can be looked up by every
		// routine.
		try{
			// If registration throws, the stack trace is printed and loading continues; later
			// lookups that need this provider then fail in their own routines.
			Security.addProvider(new BouncyCastleProvider());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns one line without its terminator, or null at end of input; main treats null as a
	 * request to exit.
	 */
	private static String readUserInput() throws IOException
	{
		//定义一个相应键盘的输入流并封装成BufferedReader
		InputStreamReader is_reader = new InputStreamReader(System.in);
		// Each call wraps System.in in a new reader and reads exactly one line from it.
		String sRet = (new BufferedReader(is_reader)).readLine();
		
		// Prints a blank line after the user's answer so the next output starts on a fresh line.
		System.out.println();
		return sRet;
	}

	
	/**
	 * Writes the prefix and the exception message to standard error, then the full stack trace, so
	 * a failed step reports its cause without stopping the menu.
	 */
	private static void printErr(String sInfo, Exception e)
	{
		System.err.print(sInfo + e.getMessage());
		e.printStackTrace();		
	}

	/**
	 * Prints the prompt with no newline, so the answer is typed on the same line, and returns the
	 * line read.
	 */
	private static String getInput(String sOut)
	{
		String sPin = null;
		
		System.out.print(sOut);
		try{
			// The result is null both at end of input and after an IOException; callers use it
			// without checking, so a null answer only shows up when they use the value.
			sPin = readUserInput();
		}catch(Exception e){
			System.out.println("Read user input error.");
			return null;
		}
		// With the blank line from readUserInput, each answer is followed by two empty lines.
		System.out.println();
		return sPin;
	}

	/**
	 * Loads a key store from user answers, takes a certificate and private key under one alias,
	 * signs the input text, verifies that signature with the certificate, and prints the Base64
	 * signature and the verdict.
	 */
	private static void testSign()
	{
		String sPin = "";
		KeyStore oKeyStore = null;
		Enumeration oEnum = null;
		String sAlias = "";
		String sData = "";
		Provider p = null;
				
		String sStoreName = null;
		String sStoreType = null;
		String sProvider = null;
		String sProviderName = null;
		String sAlg = null;
		
		// The hints in brackets pair each store type with the provider to enter for it, in the
		// same order in both prompts.
		sStoreType = getInput("Input store type(JKS/PKCS11/PKCS12):");
		sProvider = getInput("Input store provider name(SUN/SunPKCS11-HDP11/SUN):");

		sStoreName = getInput("Input store name(JKS/PKC5S11/PKCS12 file's Path ):");
		sPin = getInput("Input store password:");

		sAlg = getInput("Input signature algorithm(SHA1withRSA):");

		sData = getInput("Input to be signature data:");

		javasafeengine oSE = new javasafeengine();
			
		// The engine returns null when the store cannot be opened; that is the only failure this
		// routine checks before using the store.
		oKeyStore = oSE.getKeyStore(sStoreType, sProvider, sStoreName, sPin);
		if(oKeyStore==null)
		{
			System.out.println("keystore is null!");
			return;
		}

		// Enumerates every alias in the store, so the user can see which entries exist.
		oEnum = oSE.getAliasEnum(oKeyStore);

		// Every alias is printed on one line with no separator, and sAlias keeps the last one
		// enumerated. That last alias is the one used for signing. In an empty store sAlias stays
		// "".
		while(oEnum.hasMoreElements()) 
		{
            sAlias = (String)oEnum.nextElement();
			System.out.print("alias:" + sAlias);
		}
		
		// The store password is also used as the entry password here.
		Certificate oCert = oSE.getCertFromStore(oKeyStore, sAlias, sPin);

		try{
			// The encoded bytes are discarded; this call only shows whether the certificate can be
			// encoded, and a failure is printed while the test goes on.
			oCert.getEncoded();
		}catch(Exception e){
			printErr("testSign getEncoded error:", e);
		}
		
		// The type string is not used; the call has no effect on what the routine prints.
		oCert.getType();
		
		// The same alias and password give the private key that matches the certificate fetched
		// above, so the verify step can succeed.
		PrivateKey oPrivateKey = (PrivateKey)oSE.getPrivateKeyFromStore(oKeyStore, sAlias, sPin);

		// For stores read through the SUN provider, signing and verifying go through SunRsaSign,
		// the platform provider for RSA signatures. Any other store provider name, such as a
		// PKCS#11 provider, is used for the signature as well. For example, "sun" also maps,
		// because the match ignores case.
		if (sProvider.equalsIgnoreCase("SUN"))
		{
			sProviderName = "SunRsaSign";
		}
		else
		{
			sProviderName = sProvider;
		}
		byte[] bSign = null;
		boolean ret=false;
		try
		{
			// The text is encoded as GBK for both signing and verifying, so both steps see the
			// same bytes. If GBK is unavailable the exception is printed and bSign stays null.
			bSign = oSE.sign(sData.getBytes("gbk"), oPrivateKey, sAlg, sProviderName);
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		try
		{
			// Verification uses the public key inside oCert, with the same algorithm and provider
			// that signed.
			ret=oSE.verifySign(sData.getBytes("gbk"), bSign, sAlg, oCert, sProviderName);
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();}
		// The raw signature bytes are shown in Base64 so they can be printed as text.
		System.out.println("signdata:"+new String(Base64.encode(bSign)));
		if (ret)
		{
		    System.out.println("Verify signature successful.");
		}
		else
		{
		    System.out.println("Fail to verify signature.");
		}
		
	}

	/**
	 * Makes a random key sized for the chosen cipher, encrypts a fixed 8-byte block, decrypts it
	 * with the same key and checks the round trip. Exceptions from the engine leave this method
	 * and, through main, end the program.
	 */
	private static void testEnc() throws Exception
	{
		String sAlg = null;
		
		sAlg = getInput("Input encryption algorithm name(e.g. DES):");

        String sRalg = getInput("Input random algorithm(e.g. SHA1PRNG):");

        String sProviderName = getInput("Input random provider name:");
        
		javasafeengine oSE = new javasafeengine();
		
		int iByteLen;
		
		// The algorithm name picks the random key length. A name starting with "DES" gets 8 bytes,
		// except "DESede", which gets 24. A name containing "TripleDES" anywhere gets 24 bytes. Any
		// other name gets 16 bytes, so "AES" gets a 128-bit key.
		if (sAlg.indexOf("DESede")==0)
		{
			iByteLen = 24;
		}
		else
		if (sAlg.indexOf("DES")==0)
		{
			iByteLen = 8;
		}
		else
		{
			if (sAlg.indexOf("TripleDES") >= 0)
			{
				iByteLen = 24;
			}
			else
			{
				iByteLen = 16;
			}
		}
		// The random-number algorithm and provider the user typed only affect key generation, not
		// the cipher itself.
		byte[] bKey = oSE.random(iByteLen, sRalg, sProviderName);

		byte[] bCipher = null;
		// The fixed 8-byte plaintext is exactly one DES block, so it exercises the 8-byte DES case
		// without the engine needing more than one block.
		byte[] bText = {1, 2, 3, 4, 5, 6, 7, 8};
		byte[] bDecipher = null;

		// The cipher provider is always SunJCE, whatever provider name was entered for the random
		// generator.
		bCipher = oSE.encrypt(bText, bKey, sAlg, "SunJCE");

		bDecipher = oSE.decrypt(bCipher, bKey, sAlg, "SunJCE");

		// A null result from decrypt is the only failure signal checked here.
		if (bDecipher != null)
		{
		 
		   // Compares the decrypted bytes with the plaintext over the plaintext's 8 bytes; the
		   // first mismatch prints an error and returns.
		   for (int ic=0; ic < bText.length; ic++)
		   {
			if (bDecipher[ic] != bText[ic])
			{
			  System.out.println("Decryption error.");
			  return;
			}
		   }
		   System.out.println("Data encrypt and decrypt succeed.");
		}
		else
		{
			System.out.println("Data encryption test fail.");
		    return;
		}
	}

	/**
	 * Hashes a fixed 8-byte buffer with the algorithm the user names, through the SUN provider. It
	 * reports only whether a digest came back, not its value.
	 */
	private static void testDigest()
	{
		String sAlg = getInput("Input digest algorithm(e.g. SHA-1,MD5):");

		javasafeengine oSE = new javasafeengine();

		byte[] bText = {1, 2, 3, 4, 5, 6, 7, 8};
		// A null result is treated as failure; for example "MD5" or "SHA-1" are served by SUN, and
		// a name SUN lacks is expected to give null here.
		byte[] bDigest = oSE.digest(bText, sAlg, "SUN");

		if (bDigest != null)
		{
		    System.out.println("Digest succeed.");
		}
		else
		{
			System.out.println("Digest fail.");

		    return;
		}
	}

	/**
	 * Verifies a certificate taken from a key store entry against a chain file, using a
	 * configuration number the user chooses, and prints the verdict.
	 */
	private static void testVerifyCertByJKS()
	{
        String sStoreName = getInput("Input store name:");
		String sStoreType = getInput("Input store type:");
		String sProviderName = getInput("Input provider name:");
		String sStorePin = getInput("Input store password:");
		String sAlias = getInput("Input cert alias:");
		String sChain = getInput("Input cert chain file path name:");
		// Integer.parseInt throws on text that is not a number (or on null). The exception is
		// unchecked, so it leaves main and ends the program.
		int iCfg = Integer.parseInt(getInput("Input cert verify configuration number:"));


		FileInputStream oFile = null;
		byte[] bChain = null;
		int iFile = 0;

		try
		{
		    // If the chain file cannot be opened the routine prints the error and returns before
		    // any engine call.
		    oFile = new FileInputStream(sChain);
		}
		catch (Exception e)
		{
			printErr("testVerifyCert file create error:", e);

		    return;
		}
		try
		{
		    // available() on a freshly opened file stream is taken as the file size, so the whole
		    // chain is read into one buffer by a single read.
		    iFile = oFile.available();

		    bChain = new byte[iFile];

		    iFile = oFile.read(bChain);
		}
		catch (Exception e)
		{
			// On a read failure the stream is still closed before returning; a close failure is
			// only printed.
			printErr("testVerifyCert file read error:", e);
			try
			{
		        oFile.close();
			}
			catch (Exception e1)
			{
				printErr("testVerifyCert file close error:", e1);
			}
		    return;
		}
		try
		{
		    // The stream is closed before the engine is used, whether or not the chain is valid.
		    oFile.close();
		}
		catch (Exception e)
		{
			printErr("testVerifyCert file close error:", e);
		}

		javasafeengine oSE = new javasafeengine();
		
		KeyStore oStore = oSE.getKeyStore(sStoreType, sProviderName, sStoreName, sStorePin);

		// The store password also serves as the entry password; the result is cast to
		// X509Certificate because verifyCert takes that type.
		X509Certificate oCert = (X509Certificate)oSE.getCertFromStore(oStore, sAlias, sStorePin);
		
        // The chain bytes and configuration number are passed on unchanged; the engine decides how
        // to read them.
        int iRet = oSE.verifyCert(oCert, bChain, iCfg);

		// Only a return of 1 counts as success here; every other value, including 0, is reported
		// as failure.
		if (iRet == 1)
		{
			System.out.println("Verify cert succeed.");
		}
		else
		{
			System.out.println("Verify cert fail.");
		}
	}

	/**
	 * Parses a certificate from a file, prints its main fields, then verifies it against a chain
	 * file with a chosen configuration number. It reports success, revocation or failure.
	 */
	private static void testVerifyCert()
	{
		String certpath = getInput("Input cert file path name:");
		String sChain = getInput("Input cert chain file path name:");
		int iCfg = Integer.parseInt(getInput("Input cert verify configuration number:"));

		
		BufferedInputStream bis = null;
		FileInputStream certFile = null;
		X509Certificate oCert = null;
		
		try {
			// The certificate file is read whole into memory and closed before parsing, so the
			// file handle is released even if parsing fails.
			certFile = new FileInputStream(certpath);
			int i = certFile.available();
			byte data[] = new byte[i];
			
			i = certFile.read(data);
			certFile.close();
		
			InputStream is = new ByteArrayInputStream(data);
			bis = new BufferedInputStream(is);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// An empty file skips parsing and leaves oCert null, which is passed on to verifyCert
			// unchanged.
			if(bis.available() > 0) {
				// Only the first certificate in the file is parsed; any certificates after it are
				// ignored.
				Certificate c = cf.generateCertificate(bis);
				oCert = (X509Certificate)c;
				System.out.println("version:" + oCert.getVersion());
				// The serial number is printed in hexadecimal, for example a serial of 255 prints
				// as "ff".
				System.out.println("certno:" + oCert.getSerialNumber().toString(16));
				System.out.println("subject:" + oCert.getSubjectDN());
				System.out.println("signer:" + oCert.getIssuerDN());
				// Only the start of the validity period is printed under this label.
				System.out.println("validaty:" + oCert.getNotBefore());
				System.out.println("signer algorithm:" + oCert.getSigAlgName());
		    }		   
		} catch (Exception e) {
			// Any failure while reading or parsing the certificate ends the routine before the
			// chain file is opened.
			printErr("testVerifyCert cert file create error:", e);
			return;
		}

		FileInputStream oFile = null;
		byte[] bChain = null;
		int iFile = 0;

		try
		{
		    oFile = new FileInputStream(sChain);
		}
		catch (Exception e)
		{
			printErr("testVerifyCert chain file create error:", e);

		    return;
		}
		try
		{
		    iFile = oFile.available();

		    bChain = new byte[iFile];

		    // Like testVerifyCertByJKS, the chain file is read in one call into a buffer sized by
		    // available().
		    iFile = oFile.read(bChain);
		}
		catch (Exception e)
		{
			printErr("testVerifyCert file read error:", e);
			try
			{
		        oFile.close();
			}
			catch (Exception e1)
			{
				printErr("testVerifyCert file close error:", e1);
			}
		    return;
		}
		try
		{
		    oFile.close();
		}
		catch (Exception e)
		{
			printErr("testVerifyCert file close error:", e);
		}

		
		javasafeengine oSE = new javasafeengine();
		
        // The return code has three outcomes here: 1 is success, 0 is reported as a revoked
        // certificate, anything else as failure.
        int iRet = oSE.verifyCert(oCert, bChain, iCfg);

		if (iRet == 1)
		{
			System.out.println("\nVerify cert succeed.");
		}else if(iRet==0){
			System.out.println("\nCert is revoked.");
		}
		else
		{
			System.out.println("\nVerify cert fail.");
		}
	}

	/**
	 * Loads a certificate file and prints the value the engine extracts for one extension OID that
	 * the user enters.
	 */
	private static void testGetCertInfo()
	{
		try
		{
			String sOid = getInput("Input certificate extension oid(e.g. 1.2.156.1.8888.148):");
			String sCert = getInput("Input certificate path:");

			javasafeengine oSE = new javasafeengine();

			byte[] bCert = null;
			
			// A read failure is only printed and leaves bCert as it was, so parsing may receive
			// null; the outer catch reports whatever that causes.
			try
			{
				FileInputStream fi = new FileInputStream(sCert);
				bCert = new byte[fi.available()];
				fi.read(bCert);
				fi.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// getCertFromBuffer parses the raw file bytes, and the result is cast because
			// getCertExtInfo takes an X509Certificate here.
			X509Certificate oCert = (X509Certificate)oSE.getCertFromBuffer(bCert);
			
			String sCont = oSE.getCertExtInfo(sOid, oCert);
			System.out.println(sCont);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Reads a DER certificate file and prints the fields that the engine returns for fixed item
	 * indexes, each under the label printed before it.
	 */
	private static void testGetCertDetail()
	{
		
		String sCert = getInput("Input certificate path(DER二进制):");
		byte[] bcert = null;
		try
		{
			FileInputStream fi = new FileInputStream(sCert);
			// The whole file is read into a buffer sized by available() and closed before the
			// engine is created.
			bcert = new byte[fi.available()];
			fi.read(bcert);
			fi.close();
			
			javasafeengine jse = new javasafeengine();
			
			// The first argument selects which field getCertDetail returns; indexes 1 to 20 and 22
			// are requested, each paired with its printed label.
			System.out.println("证书版本: "+jse.getCertDetail(1, bcert));
			System.out.println("序列号: "+jse.getCertDetail(2, bcert));
			System.out.println("证书签名算法: "+jse.getCertDetail(3, bcert));
			System.out.println("证书发放者国家名: "+jse.getCertDetail(4, bcert));
			System.out.println("证书发放者组织名: "+jse.getCertDetail(5, bcert));
			System.out.println("证书发放者省州名: "+jse.getCertDetail(6, bcert));
			System.out.println("证书发放者部门名 : "+jse.getCertDetail(7, bcert));
			System.out.println("证书发放者通用名: "+jse.getCertDetail(8, bcert));
			System.out.println("证书发放者城市名: "+jse.getCertDetail(9, bcert));
			System.out.println("证书发放者EMAIL地址: "+jse.getCertDetail(10, bcert));
			System.out.println("证书有效期起始: "+jse.getCertDetail(11, bcert));
			System.out.println("证书有效期截止: "+jse.getCertDetail(12, bcert));
			System.out.println("用户国家名: "+jse.getCertDetail(13, bcert));
			System.out.println("用户组织名: "+jse.getCertDetail(14, bcert));
			System.out.println("用户部门名: "+jse.getCertDetail(15, bcert));
			System.out.println("用户省州名: "+jse.getCertDetail(16, bcert));
			System.out.println("用户通用名: "+jse.getCertDetail(17, bcert));
			System.out.println("用户城市名: "+jse.getCertDetail(18, bcert));
			System.out.println("用户EMAIL地址: "+jse.getCertDetail(19, bcert));
	
			System.out.println("公钥: "+jse.getCertDetail(20, bcert));
			System.out.println("用户联系电话: "+jse.getCertDetail(22, bcert));
			
			
		}
		catch(Exception e)
		{
			// Any failure, from opening the file to the last field lookup, stops the remaining
			// output and prints only the stack trace.
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the whole file as a byte array, or null on any failure, such as a missing file;
	 * callers in testPerformance pass that result straight on.
	 */
	public static byte[] readFile(String fn)
	{
		FileInputStream oFile = null;
		byte[] bBuf = null;
		int iFile = 0;

		try
		{
		    oFile = new FileInputStream(fn);
		    iFile = oFile.available();

		    bBuf = new byte[iFile];

		    // A single read into a buffer sized by available() is taken as reading the whole file;
		    // the return count is not checked.
		    iFile = oFile.read(bBuf);
		    oFile.close();
		    return bBuf;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Reads a certificate file and prints how many valid days the engine reports are left.
	 */
	public static void testGetValid()
	{

		
		javasafeengine oSE = new javasafeengine();
		String sCertPath = getInput("Input Cert Path:");
		
		FileInputStream oFile = null;
		byte[] bCert = null;
		int iFile = 0;

		try
		{
		    oFile = new FileInputStream(sCertPath);
		}
		catch (Exception e)
		{
			printErr("testGetValid file create error:", e);

		    return;
		}
		try
		{
		    iFile = oFile.available();

		    bCert = new byte[iFile];

		    iFile = oFile.read(bCert);
		}
		catch (Exception e)
		{
			printErr("testGetValid file read error:", e);
			try
			{
		        oFile.close();
			}
			catch (Exception e1)
			{
				printErr("testGetValid file close error:", e1);
			}
		    return;
		}
		try
		{
		    oFile.close();
		}
		catch (Exception e)
		{
			printErr("testGetValid file close error:", e);
		}
		// Only a positive count is printed; zero or a negative value prints nothing at all.
		int i=oSE.getValidDays(bCert);
		if(i>0){
			System.out.print("There are ");
			System.out.print(String.valueOf(i));
			System.out.println(" valid days left.");
		}
	}
	
	/**
	 * Encrypts 20 known bytes with the public key from a store certificate, decrypts them with the
	 * matching private key, and checks the round trip.
	 */
	public static void testRSA() 
	{
		javasafeengine oSE = new javasafeengine();
		String sAlg = getInput("Input algorithm(RSA,RSA/ECB/PKCS1Padding):");
		String sAlgProvider = getInput("Input algorithm provider name(SunJCE):");
		String sStoreType = getInput("Input store type(JKS):");
		String sProvider = getInput("Input store provider(SUN):");
		String sStoreName = getInput("Input store name:");
		String sAlias = "";
		
		String sPin = getInput("Input store password:");

		KeyStore oStore = oSE.getKeyStore(sStoreType, sProvider, sStoreName, sPin);
		if(oStore==null)
		{
			System.out.println("keystore is null!");
			return;
		}
		Enumeration enuml = null;
		try
		{
			enuml = oStore.aliases();
		} catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		
		// Unlike testSign, this takes the first alias enumerated, and only that one is printed.
		if(enuml.hasMoreElements())
		{
			sAlias = (String)enuml.nextElement();
			System.out.println("alias=[" + sAlias +"]");
		}
		
		// The public key comes from the certificate under the alias, and the private key below
		// from the same alias, so they form one key pair.
		PublicKey pk = oSE.getCertFromStore(oStore, sAlias, sPin).getPublicKey();
		int len1;
		// The plaintext is the 20 bytes 0, 1, ..., 19, which is small enough for one RSA block
		// with PKCS#1 padding.
		byte[] data = new byte[20];
		
		for(int i=0;i<20;i++)
			data[i]=(byte)i;
		
		byte[] bCipher = oSE.encryptByPublicKey(pk, data, sAlg, sAlgProvider);
		PrivateKey sk = (PrivateKey) oSE.getPrivateKeyFromStore(oStore, sAlias, sPin);
			
		byte[] bText = oSE.decryptByPrivateKey(sk, bCipher, sAlg, sAlgProvider);
		
		// The loop runs over the decrypted length. Success is printed only when the last index is
		// reached with no mismatch, so an empty result prints nothing.
		len1=bText.length;
		for (int i = 0; i <len1; i++) 
		{
			if(bText[i]!=data[i])
			{
				System.out.println("decrypt failed.");
				break;
			}
			else if(i==(len1-1))
				System.out.println("RSA encryption and decryption succeed.");
		}	
	}

	/**
	 * Seals user text with the engine's envelope call, opens it again with the same store entry,
	 * prints the time in milliseconds for each pass, and prints the recovered text.
	 */
	public static void testEnvelope() 
	{

		javasafeengine oSE = new javasafeengine();
		String sAlg = getInput("Input algorithm(RSA,RSA/ECB/PKCS1Padding):");
		String sAlgProvider = getInput("Input algorithm provider name(SunJCE):");
		String sStoreType = getInput("Input store type(JKS/PKCS12):");
		String sProvider = getInput("Input store provider(SUN):");
		String sStoreName = getInput("Input store name(JKS/PKCS12 file's Path ):");
		
		
		
		
		String sPin = getInput("Input store password:");
		String odata = getInput("Input envelope info:");
		String sAlias  = null;

		
		
		KeyStore oStore = oSE.getKeyStore(sStoreType, sProvider, sStoreName, sPin);
		if(oStore==null)
		{
			System.out.println("keystore is null!");
			return;
		}
		
		Enumeration enuml = null;
		try
		{
			enuml = oStore.aliases();
		} catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		
		if(enuml.hasMoreElements())
		{
			sAlias = (String)enuml.nextElement();
			System.out.println("alias=[" + sAlias +"]");
		}
		
		// The public key is read from the certificate under the chosen alias; the envelope calls
		// below take the store and alias directly.
		PublicKey pk =  oSE .getCertFromStore(oStore, sAlias, sPin).getPublicKey();
		byte[] encrypt_data = null;
		byte[] decrypt_data = null; 
		
		System.out.println("服务器加密数据开始...");
		// The timing starts just before the sealing call, so the figure covers the envelope
		// operation and the success message.
		long start = System.currentTimeMillis();
		
		try
		{
			// The first argument selects the direction, as the messages show: 1 is reported as
			// encryption and 2 as decryption. sProvider is the store provider and sAlgProvider the
			// cipher provider.
			encrypt_data = oSE.envelope(1 ,odata.getBytes(),oStore,sAlias,sPin,sAlg,sProvider,sAlgProvider);
			if (encrypt_data.length > 0)
			{
				System.out.print("Using envelope to encrypt successfully;");
			}
		} catch (Exception ex)
		{
			System.out.print("Using envelope to encrypt failly;");
		}
		
		// Printed whether sealing succeeded or threw, so a failure still shows its elapsed time.
		System.out.println("服务器加密数据完成,耗时: " + (System.currentTimeMillis() - start));
		System.out.println("服务器解密数据开始...");
		long decryptStart = System.currentTimeMillis();
		try
		{
			// The output of the first pass is fed back in, so this pass depends on the sealing
			// step having produced data.
			decrypt_data = oSE.envelope(2,encrypt_data,oStore,sAlias,sPin,sAlg,sProvider,sAlgProvider);
			System.out.println("服务器解密数据完成,耗时: " + (System.currentTimeMillis() - decryptStart));
			System.out.print("Using envelope to decrypt  successfully;");
			
			// The text was encoded with the platform default charset when sealed, and decoding
			// with the same default gives back the original string.
			System.out.println(new String(decrypt_data));
		} catch (Exception ex)
		{
			System.out.print("Using envelope to decrypt failly;");
		}
	}

	/**
	 * Same round trip as testEnvelope, but through the overload that takes the certificate and
	 * private key directly, plus a random-number algorithm and a symmetric algorithm name.
	 */
	public static void testEnvelopeEx() {

		javasafeengine oSE = new javasafeengine();
		String sAlg = getInput("Input algorithm(RSA,RSA/ECB/PKCS1Padding):");
		String sAlgProvider = getInput("Input algorithm provider name(SunJCE):");
		String sStoreType = getInput("Input store type(JKS/PKCS12):");
		String sProvider = getInput("Input store provider(SUN):");
		String sStoreName = getInput("Input store name(JKS/PKCS12 file's Path ):");
		
		
		
		String ranAlg = getInput("Input random algorithm(SHA1PRNG/RND/TrueRandom/RSKey[keynumber]):");
		String encAlg = getInput("Input symmetric encrytion algorithm in envenlop(DES/TripleDES/SDBI,default is SDBI ):");
		String sPin = getInput("Input store password:");
		String odata = getInput("Input envelope info:");
		String sAlias  = null;

		
		
		KeyStore oStore = oSE.getKeyStore(sStoreType, sProvider, sStoreName, sPin);
		if(oStore==null)
		{
			System.out.println("keystore is null!");
			return;
		}
		
		Enumeration enuml = null;
		try
		{
			enuml = oStore.aliases();
		} catch (KeyStoreException e)
		{
			e.printStackTrace();
		}
		
		if(enuml.hasMoreElements())
		{
			sAlias = (String)enuml.nextElement();
			System.out.println("alias=[" + sAlias +"]");
		}
		
		PublicKey pk =  oSE .getCertFromStore(oStore, sAlias, sPin).getPublicKey();
		byte[] encrypt_data = null;
		byte[] decrypt_data = null; 
		// The private key is fetched up front because only the opening pass needs it.
		PrivateKey prtkey = (PrivateKey) oSE.getPrivateKeyFromStore(oStore, sAlias, sPin);
		try
		{
			// Sealing needs only the recipient certificate, so the private key argument is null.
			// The random-number and symmetric algorithm names are passed through unchanged.
			encrypt_data = oSE.envelope(1 ,odata.getBytes(),oStore.getCertificate(sAlias), null,sAlg,sProvider,sAlgProvider,ranAlg,encAlg);
		
			
		

			if (encrypt_data.length > 0)
			{
				// The sealed bytes are binary, so they are shown in Base64.
				System.out.print("Using envelope to encrypt successfully;"+"The encrypt data is:"+ new String(Base64.encode(encrypt_data)));
			}
		} catch (Exception ex)
		{
			System.out.print("Using envelope to encrypt failly;");
		}
		
		try
		{
			// Opening passes the same certificate together with the private key, with the same
			// algorithm names used for sealing.
			decrypt_data = oSE.envelope(2,encrypt_data,oStore.getCertificate(sAlias),prtkey,sAlg,sProvider,sAlgProvider,ranAlg,encAlg);
			System.out.print("Using envelope to decrypt  successfully;"+"The data is:" + new String(decrypt_data));
			
		} catch (Exception ex)
		{
			System.out.print("Using envelope to decrypt failly;");
		}
	}
	

	/**
	 * Builds a key store file from a fixed certificate file; any exception is printed and the menu
	 * continues.
	 */
	private static void testBuildKeyStore()
	{
		try
		{
			// Arguments are key number 11, a 2048-bit modulus, the entry alias, the certificate to
			// attach and the key store file to write.
			createDeanRsaKeyStore(11, 2048, "devK11", "C:\\sheca\\certs\\devtest\\devtestk11.cer", "C:\\sheca\\certs\\devtest\\devtestk11.ks");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates an empty JKS store in memory, generates an RSA key pair using a numbered key source,
	 * stores the private key with the certificate from mycertPath as its chain, and writes the
	 * store to ksoutpath.
	 */
	private static void createDeanRsaKeyStore(int keynum,int modulelength,String alias,String mycertPath,String ksoutpath) throws Exception
	{
		String pwd="12345678";
		KeyStore ksrserver=KeyStore.getInstance("JKS", "SUN");
		// The output file is opened before any other step, so it is created or emptied even if a
		// later step throws.
		OutputStream outFileserver = new BufferedOutputStream(new FileOutputStream(ksoutpath));
		// Loading with a null stream starts an empty store instead of reading a file.
		ksrserver.load(null, pwd.toCharArray());

		X509Certificate[] tcserver=new X509Certificate[1];

		FileInputStream certFile = new FileInputStream(mycertPath);
		int i =certFile.available();
		byte data[] = new byte[i];
		i=certFile.read(data);
		certFile.close();
		BufferedInputStream bis = null;
		InputStream is = new ByteArrayInputStream(data);
		bis= new BufferedInputStream(is);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
	    X509Certificate t =null;
		// Every certificate in the file is parsed in turn and t keeps the last one, which becomes
		// the only entry in the chain.
		while (bis.available() > 0)
		{
			Certificate c = cf.generateCertificate(bis);
			t = (X509Certificate) c;
		}
		tcserver[0]=t;

		
		// The random source name joins "RsaKey" with the key number; for keynum 11 it asks the
		// named provider for "RsaKey11".
		SecureRandom sr=SecureRandom.getInstance("RsaKey"+keynum,"DatechCrypto");
		KeyPairGenerator kpg=KeyPairGenerator.getInstance("RSA","DatechCrypto");
		// The key size is the modulus length in bits and the numbered source drives key
		// generation.
		kpg.initialize(modulelength,sr);
		KeyPair keyPair = kpg.genKeyPair();
		// The same password protects the key entry here and the whole store when it is written
		// below.
		ksrserver.setKeyEntry(alias, keyPair.getPrivate(),pwd.toCharArray(), tcserver);

		ksrserver.store(outFileserver, pwd.toCharArray());
		outFileserver.close();
	}

	/**
	 * Runs a fixed script against key stores and certificate files at fixed paths, printing each
	 * result under a label. Covers public-key extraction, certificate fields, signing, hashing,
	 * Base64, random bytes, symmetric and envelope encryption, SM2 operations and chain checks.
	 * Any exception stops the script and, through main, the program.
	 */
	private static void testPerformance() throws Exception {
		System.out.println("------Performance Test is begining...------");
		
		KeyStore myks;
	    Enumeration oEnum;
	    String sAlias;
	    String sProviderName;
	    String sAlg;
	    byte[] mySignData;
	    Key myPubkey;
	    Certificate oCert;
	    boolean isOK;
	    byte[] bVCert;
	    byte[] bVCertChain;
	    
	    // This routine gets its engine from getInstance instead of constructing a new one like the
	    // other routines.
	    javasafeengine oSE = javasafeengine.getInstance();
	    //RSA
		String mystorename="E:\\sheca_project\\test\\MyLoginCert.pfx";
		String myCertPath="E:\\sheca_project\\test\\mycert.cer";
		String mySM2CertPath="E:\\sheca_project\\test\\sm2jse.cer";
		String sCertChain = "";
		String mypin="alderel123";
		String mytestdata="abc";
		
		myks=oSE.getKeyStore("PKCS12", "SUN", mystorename, "alderel123");
	    oEnum=oSE.getAliasEnum(myks);
	    // The script uses the first alias in the store and assumes there is at least one.
	    sAlias = (String)oEnum.nextElement();
	    myPubkey=oSE.getPublicKeyFromStore(myks, sAlias);
	    System.out.println("key[rsa1024FromKeyStore]="+oSE.base64Encode(myPubkey.getEncoded()));
	    
	    bVCert = readFile(myCertPath);
	    // The static helper takes raw certificate bytes and returns the encoded public key, which
	    // is then shown in Base64 next to the one read from the store.
	    byte[] bPubkey=javasafeengine.getPublicKeyFromCert(bVCert);
	    System.out.println("key[rsa1024fromCert]="+oSE.base64Encode(bPubkey));
	    
	    oCert = oSE.getCertFromBuffer(bVCert);
	    System.out.println("rsaCertType="+oCert.getType());
	    System.out.println("rsaValidData="+oSE.getValidDays(bVCert));
	    System.out.println("rsaItem2="+oSE.getCertDetail(3, bVCert));
	    System.out.println("rsaItem11="+oSE.getCertDetail(11, bVCert));
	    System.out.println("rsaItem12="+oSE.getCertDetail(12, bVCert));
	    System.out.println("rsaExtInfo="+oSE.getCertExtInfo("1.2.156.1.8888.148", bVCert));
	    // An empty byte array stands for "no chain" in this verifyCert overload, which takes the
	    // certificate as bytes.
	    System.out.println("rsaVcert="+oSE.verifyCert(bVCert, sCertChain.getBytes(), 0));
	    
	    //SM2
	    bVCert = readFile(mySM2CertPath);
	    bPubkey=javasafeengine.getPublicKeyFromCert(bVCert);
	    System.out.println("key[sm2fromCert]="+oSE.base64Encode(bPubkey));
	    
	    oCert = oSE.getCertFromBuffer(bVCert);
	    System.out.println("sm2CertType="+oCert.getType());
	    System.out.println("sm2ValidData="+oSE.getValidDays(bVCert));
	    System.out.println("sm2Item2="+oSE.getCertDetail(3, bVCert));
	    System.out.println("sm2Item11="+oSE.getCertDetail(11, bVCert));
	    System.out.println("sm2Item12="+oSE.getCertDetail(12, bVCert));
	    System.out.println("sm2ExtInfo="+oSE.getCertExtInfo("1.2.156.10260.4.1.3", bVCert));
	    System.out.println("sm2Vcert="+oSE.verifyCert(bVCert, sCertChain.getBytes(), 0));
	    
	    
		//sign
		sProviderName = "SunRsaSign";
	    sAlg = "SHA1withRSA";
	    oCert=oSE.getCertFromStore(myks, sAlias, mypin);

	    // This sign overload takes the store, alias and password and finds the private key itself.
	    mySignData = oSE.sign(mytestdata.getBytes(), myks, sAlias, mypin, sAlg, sProviderName);
	    System.out.println("sign[sha1]="+oSE.base64Encode(mySignData));
	    
	    isOK=oSE.verifySign(mytestdata.getBytes(), mySignData, sAlg, oCert, sProviderName);
	    System.out.println("verifysign[sha1]_result="+isOK);
	    
	    sAlg = "SHA256withRSA";
	    mySignData = oSE.sign(mytestdata.getBytes(), myks, sAlias, mypin, sAlg, sProviderName);
	    System.out.println("sign[sha256]="+oSE.base64Encode(mySignData));
	    
	    isOK=oSE.verifySign(mytestdata.getBytes(), mySignData, sAlg, oCert, sProviderName);
	    System.out.println("verifysign[sha256]_result="+isOK);
	    
	    //Hash
		byte[] bHash = oSE.digest(mytestdata.getBytes(), "SHA-1", "SUN");
		System.out.println("hash[sha1]="+oSE.base64Encode(bHash));
		
		bHash = oSE.digest(mytestdata.getBytes(), "SHA-256", "SUN");
		System.out.println("hash[sha256]="+oSE.base64Encode(bHash));
		
		// An empty provider name is passed for "sm3", leaving the provider choice to the engine.
		bHash = oSE.digest(mytestdata.getBytes(), "sm3", "");
		System.out.println("hash[sm3]="+oSE.base64Encode(bHash));
		
		
		//base64_enc&dec
		String sB64enc = oSE.base64Encode(mytestdata.getBytes());
		byte[] bB64dec = oSE.base64Decode(sB64enc);
		String sChk = new String(bB64dec);
		if(sChk.equals(mytestdata)){
			System.out.println("base64_encode&decode is OK.");
		}else{
			System.out.println("base64_encode&decode is NG.");
		}
				
		//rand
		byte[] bRan = oSE.random(16, "SHA1PRNG", "SUN");
		System.out.println("random="+oSE.base64Encode(bRan));
		
		//enc&dec,default sdbi
		byte[] bEnc = oSE.encrypt(mytestdata.getBytes(), bRan, "SDBI", "");
		System.out.println("sdbiEnc="+oSE.base64Encode(bEnc));
		byte[] bDec = oSE.decrypt(bEnc, bRan, "SDBI", "");
		sChk = new String(bDec);
		System.out.println("sdbiDec="+sChk);
		if(sChk.equals(mytestdata)){
			System.out.println("sdbi_enc&dec is OK.");
		}else{
			System.out.println("sdbi_enc&dec is NG.");
		}
		
		//enveloper
		sAlg="RSA";
		bEnc = oSE.envelope(1, mytestdata.getBytes(), myks, sAlias, mypin, sAlg, "SUN", "SunJCE");
		System.out.println("envEnc="+oSE.base64Encode(bEnc));
		bDec = oSE.envelope(2, bEnc, myks, sAlias, mypin, sAlg, "SUN", "SunJCE");
		sChk = new String(bDec);
		System.out.println("envDec="+sChk);
		if(sChk.equals(mytestdata)){
			System.out.println("enveloper_enc&dec is OK.");
		}else{
			System.out.println("enveloper_enc&dec is NG.");
		}
	    
		//key store k10
		mypin="12345678";
	    mystorename = "C:\\sheca\\certs\\devtest\\devtestk10.ks";
	    myks=oSE.getKeyStore("JKS", "SUN", mystorename, mypin);
	    oEnum=oSE.getAliasEnum(myks);
	    sAlias = (String)oEnum.nextElement();

	    //sign
	    sAlg = "SHA1/RSA";
	    sProviderName = "DatechCrypto";
	    mySignData =oSE.sign(mytestdata.getBytes(), myks, sAlias, mypin, sAlg, sProviderName);
	    System.out.println("devk10sign[sha1]="+oSE.base64Encode(mySignData));
	    oCert=oSE.getCertFromStore(myks, sAlias, mypin);
	    isOK=oSE.verifySign(mytestdata.getBytes(), mySignData, sAlg, oCert, sProviderName);
	    System.out.println("devk10verifysign[sha1]_result="+isOK);
	    
	    sAlg = "SHA-256/RSA/PKCS#1";
	    mySignData =oSE.sign(mytestdata.getBytes(), myks, sAlias, mypin, sAlg, sProviderName);
	    System.out.println("devk10sign[sha256]="+oSE.base64Encode(mySignData));
	    isOK=oSE.verifySign(mytestdata.getBytes(), mySignData, sAlg, oCert, sProviderName);
	    System.out.println("devk10verifysign[sha256]_result="+isOK);
	    
	    //enveloper
	    sAlg="RSA/ECB/PKCS1Padding";
	    // Sealing uses the certificate from the k10 store and a null private key, while opening
	    // goes through the store-based overload with the same alias and password.
	    bEnc = oSE.envelope(1, mytestdata.getBytes(),oCert, null, sAlg, "SUN", sProviderName);
	    System.out.println("envk10Enc="+oSE.base64Encode(bEnc));
	    bDec = oSE.envelope(2, bEnc, myks, sAlias, mypin, sAlg, "SUN", sProviderName);
	    sChk= new String(bDec);
	    System.out.println("envk10Dec="+sChk);
	    if(sChk.equals(mytestdata)){
	    		System.out.println("envk10_enc&dec is OK.");
	    	}else{
	    		System.out.println("envk10_enc&dec is NG.");
	    	}
		
	    //key store k11
	    mystorename = "C:\\sheca\\certs\\devtest\\devtestk11.ks";
	    // The password set for the k10 store is reused for the k11 store.
	    myks=oSE.getKeyStore("JKS", "SUN", mystorename, mypin);
	    oEnum=oSE.getAliasEnum(myks);
	    sAlias = (String)oEnum.nextElement();

	    //sign
	    sAlg = "SHA1/RSA";
	    sProviderName = "DatechCrypto";
	    mySignData =oSE.sign(mytestdata.getBytes(), myks, sAlias, mypin, sAlg, sProviderName);
	    System.out.println("devk11sign[sha1]="+oSE.base64Encode(mySignData));
	    oCert=oSE.getCertFromStore(myks, sAlias, mypin);
	    isOK=oSE.verifySign(mytestdata.getBytes(), mySignData, sAlg, oCert, sProviderName);
	    System.out.println("devk11verifysign[sha1]_result="+isOK);
	    
	    sAlg = "SHA-256/RSA/PKCS#1";
	    mySignData =oSE.sign(mytestdata.getBytes(), myks, sAlias, mypin, sAlg, sProviderName);
	    System.out.println("devk11sign[sha256]="+oSE.base64Encode(mySignData));
	    isOK=oSE.verifySign(mytestdata.getBytes(), mySignData, sAlg, oCert, sProviderName);
	    System.out.println("devk11verifysign[sha256]_result="+isOK);
 
	    //enveloper
	    sAlg="RSA/ECB/PKCS1Padding";
	    bEnc = oSE.envelope(1, mytestdata.getBytes(),oCert, null, sAlg, "SUN", sProviderName);
	    System.out.println("envk11Enc="+oSE.base64Encode(bEnc));
	    bDec = oSE.envelope(2, bEnc, myks, sAlias, mypin, sAlg, "SUN", sProviderName);
	    sChk= new String(bDec);
	    System.out.println("envk11Dec="+sChk);
	    if(sChk.equals(mytestdata)){
	    		System.out.println("envk10_enc&dec is OK.");
	    	}else{
	    		System.out.println("envk10_enc&dec is NG.");
	    	}
		
	    
	    //key 22 by sm2
		mySignData=oSE.signSM2withProvider(sProviderName, mytestdata.getBytes(), 22);
		System.out.println("devk22sign[sm2]="+oSE.base64Encode(mySignData));
		
		mySM2CertPath="C:\\sheca\\certs\\devtest\\sm2testk22sign.cer";
		bVCert=readFile(mySM2CertPath);
		System.out.println("verifySm2_result="+oSE.verifySignSM2(mytestdata.getBytes(), mySignData, bVCert));

		//enveloper_p7_sm2k21 sm1
		mySM2CertPath="C:\\sheca\\certs\\devtest\\sm2test21enc.cer";
		bVCert=readFile(mySM2CertPath);
		int keyNum=0;
		
		sAlg="SM1";
		// Sealing is done with key number 0 and opening with key number 21, using the certificate
		// file just read; the same round trip is repeated for each symmetric algorithm name.
		bEnc = oSE.encodeEnvelopeSM2_P7withProvider(mytestdata.getBytes(), bVCert, keyNum, sProviderName,sAlg);
		System.out.println("envSM2k22EncBySM1="+oSE.base64Encode(bEnc));
	    bDec = oSE.decodeEnvelopeSM2_P7withProvider(bEnc, 21, sProviderName,sAlg);
	    sChk= new String(bDec);
	    System.out.println("sm2p7k21Dec(sm1)="+sChk);
	    if(sChk.equals(mytestdata)){
	    		System.out.println("sm2p7k21enc&dec(sm1) is OK.");
	    	}else{
	    		System.out.println("sm2p7k21enc&dec(sm1) is NG.");
	    	}
	    
		sAlg="SSF33";
		bEnc = oSE.encodeEnvelopeSM2_P7withProvider(mytestdata.getBytes(), bVCert, keyNum, sProviderName,sAlg);
		System.out.println("envSM2k22EncBySSF33="+oSE.base64Encode(bEnc));
	    bDec = oSE.decodeEnvelopeSM2_P7withProvider(bEnc, 21, sProviderName,sAlg);
	    sChk= new String(bDec);
	    System.out.println("sm2p7k21Dec(ssf33)="+sChk);
	    if(sChk.equals(mytestdata)){
	    		System.out.println("sm2p7k21enc&dec(ssf33) is OK.");
	    	}else{
	    		System.out.println("sm2p7k21enc&dec(ssf33) is NG.");
	    	}
	    
	    
	    //verify cert with and without chain
	    String vcertPath = "C:\\sheca\\certs\\devtest\\mycert.cer";
	    String vcertChainPath = "C:\\sheca\\certs\\devtest\\mycert.spc";
		bVCert=readFile(vcertPath);
		bVCertChain=readFile(vcertChainPath);
		
		// Each certificate is verified once with its chain file and once with an empty chain, so
		// the two results can be compared.
		System.out.println("verify_rsa1024cert="+oSE.verifyCert(bVCert, bVCertChain, 0));
		System.out.println("verify_rsa1024cert_withoutCertChain="+oSE.verifyCert(bVCert, "".getBytes(), 0));
	    
		vcertPath = "C:\\sheca\\certs\\devtest\\sm2testk22sign.cer";
	    vcertChainPath = "C:\\sheca\\certs\\devtest\\sm2testk22sign.spc";
		bVCert=readFile(vcertPath);
		bVCertChain=readFile(vcertChainPath);
		
		System.out.println("verify_sm2cert="+oSE.verifyCert(bVCert, bVCertChain, 0));
		System.out.println("verify_sm2cert_withoutCertChain="+oSE.verifyCert(bVCert, "".getBytes(), 0));
		
	    System.out.println("------Performance Test end.------");
	}
	
	/**
	 * Menu loop: it repeats until "0" is entered. Choices 98 and 99 are accepted but not listed in
	 * the menu. An exception thrown by testEnc or testPerformance leaves main and ends the
	 * program.
	 * It also ends at the end of input.
	 */
	public static void main(String[] args) throws Exception {
		String sSel = null;

		while (true)
		{
			System.out.println("===============================================================");
			System.out.println("=           Java SafeEngine V3.0 Test Suite                   =");
			System.out.println("=     Copyright 2014 ALDEREL. All rights reserved.              =");
			System.out.println("===============================================================");
			System.out.println();
	
			System.out.println("Please choose functions to test:");
			System.out.println();
			System.out.println("1.Sign and Verify Sign");
			System.out.println("2.Symmetric Encrytion and Decryption");
			System.out.println("3.Digest");
			System.out.println("4.Verify Cert By JKS");
			System.out.println("5.Get Cert Extend Info");
			System.out.println("6.Get Valid days");
			System.out.println("7.RSA encryption and decryption");
			System.out.println("8.Envelope");
			System.out.println("9.Verify Cert By INPUT CERT PATH");
			System.out.println("10.Envelope Universally .eg Encryptor");
			System.out.println("11.Get Cert Detail");
			
			
			System.out.println("0.Exit");
			System.out.println();
			System.out.print("Please enter your choice:");

			// A read failure shows the menu again instead of exiting.
			try
			{
				sSel = readUserInput();
			}
			catch (Exception e)
			{
				System.out.println("Read user input error.");
				continue;
			}
			// readUserInput returns null only at end of input, so a closed input stream ends the
			// loop.
			if (sSel == null)
			{
				break;
			}
			System.out.println();

			// Each branch runs its routine and then returns to the top of the loop to show the
			// menu again.
			if (sSel.equalsIgnoreCase("1"))
			{
				test.testSign();
				continue;
			}
		
			if (sSel.equalsIgnoreCase("2"))
			{
				// testEnc declares Exception, and main passes it on, so an engine failure there
				// ends the program.
				test.testEnc();		
				continue;
			}
			
			if (sSel.equalsIgnoreCase("3"))
			{
				test.testDigest();
				continue;
			}

			if (sSel.equalsIgnoreCase("4"))
			{
				test.testVerifyCertByJKS();
				continue;
			}

			if (sSel.equalsIgnoreCase("5"))
			{
				test.testGetCertInfo();
				continue;
			}

			if (sSel.equalsIgnoreCase("6"))
			{
				test.testGetValid();
				continue;
			}
			
			if (sSel.equalsIgnoreCase("7"))
			{
				test.testRSA();
				continue;
			}
			
			if (sSel.equalsIgnoreCase("8"))
			{
				test.testEnvelope();
				continue;
			}
			if (sSel.equalsIgnoreCase("9"))
			{
				test.testVerifyCert();   
				continue;
			}
			
			if (sSel.equalsIgnoreCase("10"))
			{
				test.testEnvelopeEx();   
				continue;
			}
			
			if (sSel.equalsIgnoreCase("11"))
			{
				test.testGetCertDetail();   
				continue;
			}
			
			
			if (sSel.equalsIgnoreCase("98"))
			{
				test.testBuildKeyStore();   
				continue;
			}
			
			if (sSel.equalsIgnoreCase("99"))
			{
				test.testPerformance();
				continue;
			}
			
			if (sSel.equalsIgnoreCase("0"))
			{
				break;
			}

			// Any other answer, including an empty line, gets this message and the menu is shown
			// again.
			System.out.println("Wrong choice.");
			
		}
		

	}

}
