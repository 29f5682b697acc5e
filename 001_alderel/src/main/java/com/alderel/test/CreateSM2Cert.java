/*
 * Reads a certificate file named by the first argument, extracts its public key through
 * `javasafeengine`, and prints the key Base64-encoded, or a message when nothing could be read.
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;

import java.io.File;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;

public class CreateSM2Cert {
    public byte[] getPublicKeyFromCertSM2(byte[] cert_sm2)
    throws IOException{
    	    return javasafeengine.getPublicKeyFromCert(cert_sm2);
    }

	public static void main(String[] args) throws IOException {
		byte[] cert = readFile(new File(args[0]));
		// `readFile` returns null when the file cannot be read, which leads to the message below
		// instead of a lookup.
		byte[] publicKey = cert == null ? null : new CreateSM2Cert().getPublicKeyFromCertSM2(cert);
		if (publicKey == null) {
			System.out.println("No certificate read from " + args[0]);
			return;
		}
		System.out.println(new String(Base64.encode(publicKey)));
    }

	public static byte[] readFile(File file) {
		return TestSDBI2.readFile(file);
	}

}
