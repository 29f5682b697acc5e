/*
 * Builds a Base64 seal stamp. It splits a seal file into two Base64 parts, the seal bytes and a
 * picture. It signs the caller's bytes with a private key from the keystore and keeps the Base64
 * signature in `signature`. It then lays out a fixed-offset, little-endian binary record holding
 * the signature, the current time, the seal bytes, the position, the certificate and the picture.
 * `sealdata` also writes the static `SEAL_POSITION_X`/`Y`, so every instance shares those values
 * and the last call wins.
 */
package com.alderel.seal;

import com.alderel.safeengine.javasafeengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.util.encoders.Base64;

public class SealStamp {
	public static int DWORD = 4;
	public static int WORD = 2;

	public static int SHA1withRSA = 3;
	/**
	 * 21 * 44 + 44 = 968 bytes of seal data go into the record; `bseal` must hold at least this
	 * many bytes or `System.arraycopy` throws.
	 */
	public static int STAMPDATA = 21 * 44 + 44;
	/**
	 * Fixed header size in bytes; the picture starts at this offset and its length DWORD sits just
	 * before it, at 3312.
	 */
	public static int BASIC_LENGTH = 3316;

	/**
	 * Static and overwritten by each `sealdata` call, so these hold the position of the most
	 * recent stamp across all instances.
	 */
	public static int SEAL_POSITION_X  = 3014656;
	public static int SEAL_POSITION_Y  = 4032392;

	private String signAlgorithm = "SHA1withRSA";

	private String algProvider ="FishermanJCE";

	private String signature;

	public String getAlgProvider() {
		return algProvider;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setAlgProvider(String algProvider) {
		this.algProvider = algProvider;
	}

	public String getSignature() {
		return this.signature;
	}

	/**
	 * Record layout: 0 version 1, 4 total length, 8 algorithm id, 10 signature length, 12
	 * signature (256 bytes reserved), 268 eight time WORDs, 284 seal data, 1252 X, 1256 Y, 1260
	 * cert length, 1264 cert, 3312 picture length, 3316 picture.
	 */
	private byte[] sealdata(byte[] bpic, byte[] bseal, byte[] sign,
			byte[] cert, int sealPositionX, int sealPositionY) {

		SEAL_POSITION_X = sealPositionX;
		SEAL_POSITION_Y = sealPositionY;
		// For a 1000-byte picture, the buffer and the length at offset 4 are both 3316 + 1000 =
		// 4316.
		byte[] dversion = new byte[BASIC_LENGTH + bpic.length];
		System.arraycopy(SealStamp.toLH(1), 0, dversion, 0, DWORD);
		System.arraycopy(SealStamp.toLH(BASIC_LENGTH + bpic.length), 0,
				dversion, 4, DWORD);
		// The id written is always the constant 3, whatever string `signAlgorithm` holds.
		System.arraycopy(SealStamp.toLH((short) SHA1withRSA), 0, dversion, 8,
				WORD);
		System.arraycopy(SealStamp.toLH((short) sign.length), 0, dversion, 10,
				WORD);
		// A signature longer than 256 bytes would run past offset 267 into the time fields written
		// below.
		System.arraycopy(sign, 0, dversion, 12, sign.length);

		Date aDate = new Date(System.currentTimeMillis());
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(aDate);
		System.arraycopy(SealStamp.toLH((short) calendar.get(Calendar.YEAR)),
				0, dversion, 12 + 256, WORD);
		// `Calendar.MONTH` counts from 0, so the +1 stores 1 to 12.
		System.arraycopy(SealStamp.toLH((short) (calendar.get(Calendar.MONTH) + 1)),
				0, dversion, 14 + 256, WORD);
		System.arraycopy(
				SealStamp.toLH((short) calendar.get(Calendar.WEEK_OF_YEAR)), 0,
				dversion, 16 + 256, WORD);
		System.arraycopy(
				SealStamp.toLH((short) calendar.get(Calendar.DAY_OF_MONTH)), 0,
				dversion, 18 + 256, WORD);
		System.arraycopy(SealStamp.toLH((short) calendar.get(Calendar.HOUR_OF_DAY)),
				0, dversion, 20 + 256, WORD);
		System.arraycopy(SealStamp.toLH((short) calendar.get(Calendar.MINUTE)), 0,
				dversion, 22 + 256, WORD);
		System.arraycopy(SealStamp.toLH((short) calendar.get(Calendar.SECOND)), 0,
				dversion, 24 + 256, WORD);
		System.arraycopy(SealStamp.toLH((short) calendar.get(Calendar.MILLISECOND)), 0,
				dversion, 26 + 256, WORD);
        // Seal bytes start at 12 + 256 + 2 * 8 = 284 and end at 1251.
        System.arraycopy(bseal,0,dversion,12+256+WORD*8,STAMPDATA);
        System.arraycopy(SealStamp.toLH(sealPositionX),0,dversion,12+256+WORD*8+STAMPDATA,DWORD);

		System.arraycopy(SealStamp.toLH(sealPositionY),0,dversion,12+256+DWORD+WORD*8+STAMPDATA,DWORD);

		System.arraycopy(SealStamp.toLH(cert.length),0,dversion,12+256+DWORD*2+WORD*8+STAMPDATA,DWORD);
	    // Certificate bytes run from 1264 up to the picture length at 3312, so up to 2048 bytes
	    // fit without overlap.
	    System.arraycopy(cert,0,dversion,12+256+DWORD*3+WORD*8+STAMPDATA,cert.length);
		// 图片长度与图片数据位于固定偏移处（证书区域预留固定长度）
		System.arraycopy(SealStamp.toLH(bpic.length), 0, dversion, BASIC_LENGTH - DWORD,
				DWORD);
		System.arraycopy(bpic, 0, dversion, BASIC_LENGTH, bpic.length);

		return dversion;

	}

	public String getSignAlgorithm() {
		return signAlgorithm;
	}

	public void setSignAlgorithm(String signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
	}

	/**
	 * `readLine` drops line breaks, so the Base64 lines join into one string before the split;
	 * without the separator, the array has a single element.
	 */
	private String [] parseFile(String fileName )throws IOException{
        String[] arr = null;

        FileInputStream inputStream = null;
        InputStreamReader inputReader = null;
        BufferedReader br = null;
        try {
            // 根据文件生成输入流
            inputStream = new FileInputStream(fileName);
            // 根据输入流生成输入字符流
            inputReader = new InputStreamReader(inputStream);
            // 采用缓冲式模式读取文件

            br = new BufferedReader(inputReader);
            String data = null;
            String reqall = "";
            while ((data=br.readLine())!=null){
                    reqall += data;
            }
            arr = reqall.split("-----------------------------------SPLIT LINE-----------------------------------");
        }
        catch (IOException e) {
            throw e;
        }
        finally {
            if (br != null) br.close();
            if (inputReader != null) inputReader.close();
            if (inputStream != null) inputStream.close();
        }

        return arr;
	    }

	/**
	 * Order: parse the seal file, load the certificate and key, sign, store the signature, decode
	 * the seal parts, then build the record and return it Base64-encoded.
	 */
	public String sealsign(String sealFilePath ,KeyStore keystore, String sAlias, String sKeyPin,byte[] tobesign,int sealPositionX, int sealPositionY)
	{
		// 初始化对象并获取签名的证书/私钥
		javasafeengine jse = new javasafeengine();
        String[] arr_seal=null;
		try{
			arr_seal=parseFile(sealFilePath);
		}catch (IOException e){
			e.printStackTrace();
		}
		Certificate oCert = jse.getCertFromStore(keystore, sAlias, sKeyPin);
		byte[] bcert = null;


		PrivateKey prtkey = (PrivateKey)jse.getPrivateKeyFromStore(keystore, sAlias, sKeyPin);

		// The signature is made and stored before the seal parts are checked, so `getSignature`
		// changes even when this method later returns null.
		byte[] sign = jse.sign(tobesign,prtkey,getSignAlgorithm(),getAlgProvider());
		if (sign == null) return null;

		String strsign = new String (Base64.encode(sign));
		setSignature(strsign);


		// 制作印章的数据
		byte[] bseal = null;
        byte[] bpic = null;

		try {
			bcert = oCert.getEncoded();
			// A failed parse leaves `arr_seal` null, and a file without the separator has no index
			// 1; both throw here, and the method returns null.
			bseal = Base64.decode(arr_seal[0]);
			bpic = Base64.decode(arr_seal[1]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		byte[] sealstamp = sealdata(bpic, bseal, sign, bcert,sealPositionX, sealPositionY);
		return new String(Base64.encode(sealstamp));

	}
	
	/**
	 * Little-endian: 3316 (0x0CF4) becomes F4 0C 00 00.
	 */
	private static byte[] toLH(int n){
		byte[] b = new byte[4];
		b[0] = (byte)(n & 0xff);
		b[1] = (byte)(n >> 8 & 0xff);
		b[2] = (byte)(n >> 16 & 0xff);
		b[3] = (byte)(n >> 24 & 0xff);
		
		return b;
	}
	
	/**
	 * Two-byte little-endian form; for example, 3 becomes 03 00.
	 */
	public static byte[] toLH(short n){
		byte[] b = new byte[2];
		b[0] = (byte)(n & 0xff);
		b[1] = (byte)(n >> 8 & 0xff);
		
		return b;
	}

}
