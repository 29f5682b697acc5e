package com.alderel.seal;

import com.alderel.safeengine.javasafeengine;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

/**
 * Example of SealStamp.sealsign: signs a seal file's bytes with a PKCS12 store's key (SHA1withRSA,
 * default provider FishermanJCE) and prints the Base64 seal data.
 * Arguments: seal file, PKCS12 store, alias, store password.
 */
public class SealStampExample {
	public static void main(String[] args) throws Exception {
		KeyStore ks = javasafeengine.getInstance().getKeyStore("PKCS12", "SUN", args[1], args[3]);
		byte[] tobesign = Files.readAllBytes(Paths.get(args[0]));
		SealStamp stamp = new SealStamp();
		System.out.println(stamp.sealsign(args[0], ks, args[2], args[3], tobesign, SealStamp.SEAL_POSITION_X, SealStamp.SEAL_POSITION_Y));
	}
}
