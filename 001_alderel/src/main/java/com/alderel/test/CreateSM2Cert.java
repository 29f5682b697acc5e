package com.alderel.test;

import com.alderel.safeengine.javasafeengine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

public class CreateSM2Cert {
    public byte[] getPublicKeyFromCertSM2(byte[] cert_sm2)
    throws IOException{
    	    return javasafeengine.getPublicKeyFromCert(cert_sm2);
    }

	public static void main(String[] args) throws IOException {
		byte[] publicKey = new CreateSM2Cert().getPublicKeyFromCertSM2(readFile(new File(args[0])));
		if (publicKey == null) {
			System.out.println("No certificate read from " + args[0]);
			return;
		}
		System.out.println(new String(Base64.encode(publicKey)));
    }

	public static byte[] readFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[fis.available()];
			int pos = 0;
			int len = fis.available();
			int len2 = fis.read(buffer, pos, len);
			len = len - len2;
			pos = pos + len2;
			while (len > 0) {
				len2 = fis.read(buffer, pos, len);
				len = len - len2;
				pos = pos + len2;
			}
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
