/*
 * Runs an interactive console menu that exercises SM2 signing and verification, certificate
 * checks, SM1 symmetric encryption, envelopes and SM2 public-key encryption through
 * javasafeengine. main reads one choice per loop from standard input and calls a static test
 * method. Each method creates its own javasafeengine, prompts through getInput and prints binary
 * results as Base64. The static fields inputdata and keyNum are scratch state that every test
 * overwrites before use. Text is always turned into bytes as GBK, so the signing and verifying
 * sides see identical bytes.
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TestSm2 {
	
	/**
	 * Passed to getKeyStore; the sign, verify and cipher calls repeat the same literal instead of
	 * reading this field, so changing it alone does not change them.
	 */
	private static final String providerName = "SwxaJCE";
	private static final String sKeyPin = "";
	private static final String sStoreType = "SWKS1";
	private static final String sStoreName = "";
	/**
	 * Shared by all test methods; each test assigns inputdata and keyNum from fresh prompts before
	 * reading them, so no value carries meaning between tests.
	 */
	private static String inputdata = "";
	private static String keyNum = "";
	/**
	 * Wraps System.in in a new reader on each call and returns the line without its terminator, or
	 * null at end of input, which main treats as a request to exit.
	 */
	private static String readUserInput() throws IOException  {
		    InputStreamReader is_reader = new InputStreamReader(System.in);  
		    String sRet = (new BufferedReader(is_reader)).readLine();  

		    System.out.println();

		    return sRet;
	}
	private static void printErr(String sInfo, Exception e) {
		
		System.err.print(sInfo + e.getMessage());
		
		e.printStackTrace();
	}
	/**
	 * Returns null both when reading throws and at end of input, so callers see the same value for
	 * either case.
	 */
	private static String getInput(String sOut) {
		String sPin = null;
		
		System.out.print(sOut);
		
		try {
			sPin = readUserInput();
		}
		catch (Exception e) {
			System.out.println("Read user input error.");
			return null;
		}

		System.out.println();
		
		return sPin;
	}
	/**
	 * Sizes the buffer from available() and fills it with one read, then has javasafeengine parse
	 * the bytes and prints the parsed certificate's re-encoded form as Base64; the stream is
	 * closed in finally even when parsing fails.
	 */
	private static void getCertFromBufferSM2(String certPath) {

		javasafeengine jse = new javasafeengine();
		java.io.FileInputStream fis = null;
		try {
			fis = new java.io.FileInputStream(certPath);
			byte[] bCert = new byte[fis.available()];
			fis.read(bCert);
			
			Certificate oCert = jse.getCertFromBuffer(bCert);
			System.out.println("证书内容：" + new String(Base64.encode(oCert.getEncoded())));
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally{
			
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}
		}
	}
	/**
	 * Signs with the key at index KEYNUM, then loads the certificate stored under the alias
	 * "SM2Key" plus that number (KEYNUM 3 gives "SM2Key3") and, on request, verifies the signature
	 * against that certificate's encoded bytes.
	 */
	public static void signSM2() {
		javasafeengine jse = new javasafeengine();
		KeyStore ks = jse.getKeyStore(sStoreType, providerName, sKeyPin, sStoreName);
		if (ks == null) {
			System.out.println("keystore null!");
		}
		inputdata = getInput("输入原文:");
		keyNum = getInput("KEYNUM:");
		byte[] sigData = null;
		try {
			// A non-numeric KEYNUM throws NumberFormatException, which only the inner catch below
			// would match; here it escapes this method and, through main, ends the program.
			sigData = jse.signSM2("SM3withSM2", "SwxaJCE", inputdata.getBytes("GBK"), Integer.parseInt(keyNum));
			System.out.println("签名后值:" + Base64.encode(sigData));
			System.out.println();
			try { 
			
				// This inner catch turns any failure in certificate lookup or verification into a
				// printed stack trace, after which control returns to the menu.
				Certificate oCert = jse.getCertFromStore(ks, "SM2Key" + keyNum, "");
				byte[] bCert = null;
				try {
					bCert = oCert.getEncoded();
				} catch (CertificateEncodingException e) {
					
					e.printStackTrace();
				}
				System.out.println("验签使用的证书:" + new String(Base64.encode(bCert)));
				System.out.println();
				// Only "y" in either case starts verification; any other reply, including an empty
				// line, returns without verifying.
				String rst = getInput("是否需要执行验签:(y/n)");
				if("y".equalsIgnoreCase(rst)){
					System.out.println("验签开始...");
					boolean flag = jse.verifySignSM2(inputdata.getBytes("GBK"),sigData,bCert);
					if(flag){
						System.out.println("验签成功");
					}else{
						System.out.println("验签失败");
					}
				}else{
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Same signing step as signSM2, but verification identifies the key by its index rather than
	 * by a certificate taken from the keystore, so no alias lookup happens.
	 */
	public static void signSM22() {
		
		javasafeengine jse = new javasafeengine();
		KeyStore ks = jse.getKeyStore(sStoreType, providerName, sKeyPin, sStoreName);
		if (ks == null) {
			System.out.println("keystore null!");
		}
		inputdata = getInput("输入原文:");
		keyNum = getInput("KEYNUM:");
		byte[] sigData = null;
		try {
			
			sigData = jse.signSM2("SM3withSM2", "SwxaJCE", inputdata.getBytes("GBK"), Integer.parseInt(keyNum));
			System.out.println("签名后值:" + Base64.encode(sigData));
			System.out.println();
			try { 
				
				String rst = getInput("是否需要执行验签:(y/n)");
				if("y".equalsIgnoreCase(rst)){
					System.out.println("验签开始...");
					boolean flag = jse.verifySignSM2("SM3withSM2","SwxaJCE",Integer.parseInt(keyNum),inputdata.getBytes("GBK"),sigData);
					if(flag){
						System.out.println("验签成功");
					}else{
						System.out.println("验签失败");
					}
				}else{
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Signs and then verifies at once against the keystore alias "SM2Key" plus KEYNUM, with no
	 * confirmation prompt in between.
	 */
	public static void verifySignKSSM2() {
		javasafeengine jse = new javasafeengine();
		inputdata = getInput("输入原文:");
		keyNum = getInput("KEYNUM:");
		byte[] sigData = null;
		try {
			sigData = jse.signSM2("SM3withSM2", "SwxaJCE", inputdata.getBytes("GBK"), Integer.parseInt(keyNum));
			System.out.println("签名后值:" + Base64.encode(sigData));
			System.out.println();
			boolean flag = jse.verifySignKSSM2("SM3withSM2", "SwxaJCE",inputdata.getBytes("GBK"),sigData,"","SM2Key" + keyNum);
			if(flag){
				System.out.println("验签成功！");
			}else{
				System.out.println("验签失败！");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Like signSM2, but the certificate is handed to verifySignSM2ByCert as a Base64 string, so
	 * the verifier receives text rather than DER bytes.
	 */
	public static void verifySignSM2ByCert() {
		javasafeengine jse = new javasafeengine();
		inputdata = getInput("输入原文:");
		keyNum = getInput("KEYNUM:");
		byte[] sigData = null;
		try {
			sigData = jse.signSM2("SM3withSM2", "SwxaJCE", inputdata.getBytes("GBK"), Integer.parseInt(keyNum));
			System.out.println("签名后值:" + Base64.encode(sigData));
			System.out.println();
			KeyStore ks = jse.getKeyStore(sStoreType, providerName, sKeyPin, sStoreName);
			if (ks == null) {
				System.out.println("keystore null!");
			}
			Certificate oCert = jse.getCertFromStore(ks, "SM2Key" + keyNum, "");
			byte[] bCert = oCert.getEncoded();
			System.out.println("根据keynum得到的证书："+new String(Base64.encode(bCert)));
			boolean flag = jse.verifySignSM2ByCert("SM3withSM2", "SwxaJCE", new String(Base64.encode(bCert)),inputdata.getBytes("GBK"),sigData);
			if(flag){
				System.out.println("验签成功！");
			}else{
				System.out.println("验签失败！");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the chain file and the target certificate file, then lets verifyCert check them using
	 * the numeric configuration the user types; a read failure only prints a trace, leaving the
	 * arrays null for verifyCert.
	 */
	public static void verifyCertSM2() throws IOException {
		javasafeengine jse = new javasafeengine();
		String certChainPath = getInput("输入证书链路径:");
		String certPath = getInput("输入需要被验证的证书路径：");
		FileInputStream input = null;
		FileInputStream input2 = null;
		byte[] enCert = null;
		byte[] bChain = null;
		try {
			input = new FileInputStream(certChainPath);
			bChain = new byte[input.available()];
			input.read(bChain);
			
			input2 = new FileInputStream(certPath);
			enCert = new byte[input2.available()];
			input2.read(enCert);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (input != null) {
				input.close();
			}
			if (input2 != null) {
				input2.close();
			}
		}
		String iCfg = getInput("输入验证方式配置参数:");
		// A result of exactly 1 is reported as success; every other value, negatives included, is
		// reported as failure.
		int iRet = jse.verifyCert(enCert,bChain,Integer.parseInt(iCfg));
		if(iRet == 1){
			System.out.println("Verify cert succeed.");
		}else{
			System.out.println("Verify cert fail.");
		}
	}
	/**
	 * Generates an SM1 key from the provider, encrypts the GBK bytes in ECB mode with PKCS5
	 * padding, and can decrypt again; the key exists only in this call, so round trips work only
	 * within one run of this method.
	 */
	public static void symetryEncryptAndDecryptBySM2(){
		javasafeengine jse = new javasafeengine();
		String alg = "SM1";	
		Key key = null;
		KeyGenerator kg = null;
		try {
			kg = KeyGenerator.getInstance(alg, "SwxaJCE");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (NoSuchProviderException e1) {
			e1.printStackTrace();
		}
		// KeyGenerator.getInstance failures are caught above and leave kg null, so this early
		// return keeps kg.init from being called on null.
		if (kg == null) {
			return;
		}
		
		 kg.init(256);
		 key=kg.generateKey();
		 if(key==null)
			 System.err.println("fail！");else
		 System.out.println("generate key success!");
		try {
			inputdata = getInput("输入原文：");
			byte[] encData = jse.symetryEncryptBySM2(inputdata.getBytes("GBK"),"SM1","SM1/ECB/PKCS5PADDING","SwxaJCE",key);
			System.out.println("原文"+inputdata);
			System.out.println("对称加密后结果："+new String(Base64.encode(encData)));
			System.out.println();
			String rst = getInput("是否需要解密:(y/n)");
			if("y".equalsIgnoreCase(rst)){
				byte[] decData = jse.symetryDecryptBySM2(key,"SM1/ECB/PKCS5PADDING",encData);
				System.out.println("对称解密后结果："+new String(decData, "GBK"));
				System.out.println();
			}else{
				return ;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
	}
	/**
	 * Registers BouncyCastle before parsing; Security.addProvider returns -1 and changes nothing
	 * when a provider of that name is already installed, so repeated menu use is harmless.
	 */
	public static void getSM2CertExtInfo() {
	
		javasafeengine jse = new javasafeengine();
		Security.addProvider(new BouncyCastleProvider());
		String sCert = getInput("Input certificate path:");
		String sOid = getInput("Input certificate extension oid(e.g. 1.2.156.1.8888.148):");
		byte[] bCert = null;
		try{
			FileInputStream fi = new FileInputStream(sCert);
			bCert = new byte[fi.available()];
			fi.read(bCert);
			fi.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		X509Certificate oCert = (X509Certificate)jse.getCertFromBuffer(bCert);
		// The extension is looked up in the raw file bytes by the OID string exactly as typed.
		String sCont = jse.getCertExtInfo(sOid,bCert);
		System.out.println(sCont);
	}
	/**
	 * Builds an envelope with mode 1 and, on request, opens it with mode 2, using the same
	 * keystore, key index and generated SM1 key for both calls.
	 */
	public static void envelopeSM2_P7(){
		
		javasafeengine jse = new javasafeengine();
		KeyStore ks = jse.getKeyStore(sStoreType, providerName, sKeyPin, sStoreName);
		if (ks == null) {
			System.out.println("keystore null!");
		}
		String alg = "SM1";	
		Key key = null;
		inputdata = getInput("输入原文：");
		keyNum = getInput("KEYNUM:");
		
			// If key generation fails the exception is printed and key stays null, and that null
			// is still passed to envelopeSM2_P7 below.
			try {
				KeyGenerator kg = KeyGenerator.getInstance(alg, "SwxaJCE");
				kg.init(256);
				key=kg.generateKey();
			} catch (NoSuchAlgorithmException e1) {
				
				e1.printStackTrace();
			} catch (NoSuchProviderException e1) {
				
				e1.printStackTrace();
			}
		try {
			// keyNum is trimmed here, so "3 " parses as 3, unlike the other tests, which parse it
			// untrimmed.
			byte[] enEnvelop = jse.envelopeSM2_P7(1, inputdata.getBytes("GBK"), ks, "SwxaJCE", "SwxaJCE", "", Integer.parseInt(keyNum.trim()), key);
			System.out.println("数字信封加密后base64结果："+new String(Base64.encode(enEnvelop)));
			System.out.println();
			String rst = getInput("是否需要数字信封解密:(y/n)");
			if("y".equalsIgnoreCase(rst)){
				byte[] enveRst = jse.envelopeSM2_P7(2, enEnvelop, ks, "SwxaJCE", "SwxaJCE", "", Integer.parseInt(keyNum.trim()), key);
				System.out.println("数字信封解密后:" + new String(enveRst, "GBK"));
			}else{
				return ;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
		
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取证书或证书链文件
	 */
	public static byte[] readFile(File file) {
		// Reads exactly the byte count reported by available(), looping until none remain: with
		// 1000 available and a first read of 600, len drops to 400 and pos moves to 600, so the
		// next read asks for 400 bytes at offset 600. Any exception prints a trace and returns
		// null.
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[fis.available()];
			int pos = 0;
			int len = fis.available();
			int readLen = fis.read(buffer, pos, len);
			len -= readLen;
			pos += readLen;
			while(len>0){
				readLen = fis.read(buffer, pos, len);
				len -= readLen;
				pos += readLen;
			}
			fis.close();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 用SM2公钥加密数据,用SM2私钥解密数据
	 */
	public static void EncAndDec() throws NumberFormatException, UnsupportedEncodingException{
		// Encrypts with the public key at index KEYNUM and decrypts with the private key at the
		// same index, so both calls must name the same index; parse and encoding exceptions
		// propagate to main.
		javasafeengine jse = new javasafeengine();
		
	
		inputdata = getInput("输入原文：");
		keyNum = getInput("输入keynum：");
		byte[] encData = jse.encryptByPublicKeySM2(inputdata.getBytes("GBK"), "SwxaJCE",Integer.parseInt(keyNum));
		System.out.println("加密后："+new String(Base64.encode(encData)));
		
		String rst = getInput("是否需要解密：(y/n)");
		if("y".equalsIgnoreCase(rst)){
			byte[] decByte = jse.decryptByPrivateKeySM2(encData,Integer.parseInt(keyNum),"SwxaJCE","SM2");
			System.out.println("解密后:"+new String(decByte, "GBK"));
		}else{
			return ;
		}		

	}
	
	/**
	 * 得到证书的有效期剩余天数
	 */
	public static void getValidDaysSm2() {
		
		// readFile returns null for an unreadable path, and that null reaches getValidDays
		// unchanged; BouncyCastle is registered before the engine parses the certificate.
		String certPath = getInput("输入证书:");
		File file = new File(certPath);
		byte[] bCert = readFile(file);
		javasafeengine jse = new javasafeengine();
		Security.addProvider(new BouncyCastleProvider());
		int validDays = jse.getValidDays(bCert);
		System.out.println("证书有效期剩余天数："+validDays+"天");
	}
	
	/**
	 * 得到证书的详细信息
	 * @throws Exception
	 */
	public static void getCertDetailSm2() throws Exception {
		javasafeengine jse = new javasafeengine();
		// Uses a fixed path instead of prompting, and passes 1 as the first argument of
		// getCertDetail.
		File file = new File("c:/1.cer");
		byte[] bCert = readFile(file);
		String sDetail = jse.getCertDetail(1,bCert);
		System.out.println(sDetail);
	}

	/**
	 * 验证sm2的签名方法
	 * @throws Exception
	 */
	public static void verifySignSm2() throws Exception {
		// Both the signature and the certificate are typed as Base64 and decoded before
		// verification; only the original text is converted with GBK.
		javasafeengine jse = new javasafeengine();
		inputdata = getInput("输入原文：");
		String signDataStr = getInput("输入签名后的值:");
		String certData = getInput("输入证书：");
		boolean flag = jse.verifySignSM2(inputdata.getBytes("GBK"),Base64.decode(signDataStr),Base64.decode(certData));
		if(flag){
			System.out.println("verify success");
		}else{
			System.out.println("verify failure");
		}
		System.out.println();
	}
	
	/**
	 * Loops until input ends (readLine yields null) or the user enters "0"; a read error redraws
	 * the menu. Choices are matched as whole strings, so " 1" with a space prints "Wrong choice",
	 * and exceptions from tests that declare them propagate out of main and end the program.
	 */
	public static void main(String[] args) throws Exception {
		
		String sSel = null;
		
		while (true) {
			System.out.println("===============================================================");
			System.out.println("=           Java SafeEngine V3.1 Test Suite                   =");
			System.out.println("=     Copyright 2014 EXAMPLE. All rights reserved.            =");
			System.out.println("===============================================================");
			System.out.println();
			System.out.println("Please choose functions to test:");
			System.out.println();
			System.out.println("1.用SM2算法进行数字签名&用SM2算法进行软验签");
			System.out.println("2.在加密机环境下,用SM2算法进行数字签名&用SM2算法进行验签");
			System.out.println("3.根据指定摘要算法进行摘要运算(SM3)");
			System.out.println("4.验证SM2证书有效性");
			System.out.println("5.用对称算法加密&解密应用数据(SM1/ECB/PKCS5PADDING)：");
			System.out.println("6.用数字信封组装应用数据");
			System.out.println("7.用非对称算法SM2加密&解密应用数据");
			System.out.println("8.根据OID取证书自定义扩展项信息");
			System.out.println("9.得到SM2证书有效期剩余天数");
			System.out.println("10.数字软验签");
			System.out.println();
			System.out.print("Please enter your choice:");
			
			try{
				sSel = readUserInput();
			}catch (Exception e){
				System.out.println("Read user input error.");
				continue;
			}
			if (sSel == null) {
				break;
			}
			System.out.println();	
			if(sSel.equalsIgnoreCase("1")) {
				signSM2();
			}
			else if (sSel.equalsIgnoreCase("2")) {
				signSM22();
				
			}
			else if(sSel.equalsIgnoreCase("3")){
				// 该选项不执行任何操作
			}
			else if(sSel.equalsIgnoreCase("4")){
				verifyCertSM2();
			}
			else if(sSel.equalsIgnoreCase("5")) {
				symetryEncryptAndDecryptBySM2();
			}
			else if(sSel.equalsIgnoreCase("6")){
				envelopeSM2_P7();
			}
			else if(sSel.equalsIgnoreCase("7")) {
				EncAndDec();
			}
			else if(sSel.equalsIgnoreCase("8")){
				getSM2CertExtInfo();
			}
			else if(sSel.equalsIgnoreCase("9")){
				getValidDaysSm2();
			}
			else if(sSel.equalsIgnoreCase("10")){
				verifySignSm2();
			}
			else if(sSel.equalsIgnoreCase("11")){
				getSM2CertExtInfo();
			}
			else if (sSel.equalsIgnoreCase("0")) {
				break;
			}
			else {
				System.out.println("Wrong choice.");
			}
		}
	}
}
