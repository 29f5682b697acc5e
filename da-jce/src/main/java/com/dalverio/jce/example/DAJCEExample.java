/*
 * Runs each DAJCE service once against the device named in ~/dtcrypt.ini. SM1 uses a key kept in
 * device slot 1; SM6 uses a generated key; SM3 makes a digest; ECC uses an SM2 key pair built with
 * BouncyCastle. Each cipher's output is decrypted again and printed. DAJCE_End runs last to close
 * the device connections.
 */
package com.dalverio.jce.example;

import com.dalverio.jce.provider.DAJCE;
import com.dalverio.jce.provider.ecc.EcPrivateKey;
import com.dalverio.jce.provider.ecc.EcPublicKey;
import com.dalverio.jce.provider.ecc.Field;
import com.dalverio.jce.util.DASM1EncAndDec;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;

/**
 * Example: SM1, SM6, SM3 and ECC through the device named in ~/dtcrypt.ini.
 */
public class DAJCEExample {

    public static void main(String[] args) throws Exception {
        // The provider must be registered first, because the getInstance calls below ask for it by
        // the name "DAJCE".
        Security.addProvider(new DAJCE());
        HexFormat hex = HexFormat.of();
        String text = "DA JCE example text";

        // SM1 with a key made in device slot 1
        DASM1EncAndDec sm1 = new DASM1EncAndDec();
        // Flag 1 skips the slot-status check, so any key already in slot 1 is replaced. The
        // printed value is 0 on success or an error code.
        System.out.println("SM1 key in slot 1: " + sm1.genSm1Key(1, 1));
        // The 19-byte text pads to 32 bytes, 13 of them with value 13, so the ciphertext is 32
        // bytes.
        byte[] sm1Enc = sm1.SM1EncPad(1, text.getBytes());
        System.out.println("SM1 encrypted: " + hex.formatHex(sm1Enc));
        System.out.println("SM1 decrypted: " + new String(sm1.SM1DecPad(1, sm1Enc)));

        // SM6 CBC with a key from the SM6 KeyGenerator
        KeyGenerator kg = KeyGenerator.getInstance("SM6", "DAJCE");
        kg.init(128);
        SecretKey sm6Key = kg.generateKey();
        Cipher sm6 = Cipher.getInstance("SM6/CBC/PKCS5Padding", "DAJCE");
        sm6.init(Cipher.ENCRYPT_MODE, sm6Key);
        byte[] sm6Enc = sm6.doFinal(text.getBytes());
        System.out.println("SM6 encrypted: " + hex.formatHex(sm6Enc));
        // The encrypt init supplied no IV, so the cipher made one. Decryption must be given that
        // IV, read back with getIV.
        sm6.init(Cipher.DECRYPT_MODE, sm6Key, new IvParameterSpec(sm6.getIV()));
        System.out.println("SM6 decrypted: " + new String(sm6.doFinal(sm6Enc)));

        // SM3
        MessageDigest sm3 = MessageDigest.getInstance("SM3", "DAJCE");
        System.out.println("SM3: " + hex.formatHex(sm3.digest(text.getBytes())));

        // ECC with an SM2 key pair (curve number 7)
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        // Takes the sm2p256v1 coefficients, base point, order and cofactor from BouncyCastle, but
        // wraps the field as Field(7) so the provider sees curve number 7, a 256-bit field.
        ECParameterSpec spec = new ECParameterSpec(
                new EllipticCurve(new Field(7), x9.getCurve().getA().toBigInteger(), x9.getCurve().getB().toBigInteger()),
                new ECPoint(x9.getG().getAffineXCoord().toBigInteger(), x9.getG().getAffineYCoord().toBigInteger()),
                x9.getN(), x9.getH().intValue());
        // A random 255-bit value plus one gives a private value from 1 up to 2^255, which is never
        // zero and stays below this curve's order.
        BigInteger d = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        // normalize() is needed before reading affine coordinates from the BouncyCastle point.
        org.bouncycastle.math.ec.ECPoint q = x9.getG().multiply(d).normalize();
        EcPublicKey pub = new EcPublicKey(spec, q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger());
        Cipher ecc = Cipher.getInstance("ECC", "DAJCE");
        ecc.init(Cipher.ENCRYPT_MODE, pub);
        byte[] eccEnc = ecc.doFinal(text.getBytes());
        System.out.println("ECC encrypted: " + hex.formatHex(eccEnc));
        ecc.init(Cipher.DECRYPT_MODE, new EcPrivateKey(spec, d));
        System.out.println("ECC decrypted: " + new String(ecc.doFinal(eccEnc)));

        // Ends the session. DASocketServiceTest shows this logs out and clears the pooled sockets.
        DAJCE.DAJCE_End();
    }
}
