/*
 * Performs elliptic-curve public-key encryption and decryption as a single-shot cipher. engineInit
 * binds an EcPublicKey for encryption or an EcPrivateKey for decryption, and update is refused.
 * doFinal serializes the bound key with EcKeyToByte, hands the whole input to CipherService and
 * copies the result into the caller's buffer. Encryption accepts 1 to 136 input bytes, and output
 * buffers are sized with a fixed 164-byte overhead. The class also holds PKCS#1-style pad and
 * unpad helpers driven by the modulus n, plus converters that move ciphertext fields between a
 * 234-byte layout and one whose length field sits at offset 160, using little-endian integer
 * helpers.
 */
package com.dalverio.jce.provider.ecc;

import com.dalverio.jce.provider.hsmcsp.CipherService;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class ECC_Cipher extends WrapCipherSpi {

    // modulus
    private BigInteger n;

    // public exponent
    private BigInteger e;

    // prime p
    private BigInteger p;

    // prime q
    private BigInteger q;

    // prime exponent p
    private BigInteger primeExponentP;

    // prime exponent q
    private BigInteger primeExponentQ;

    // coefficient
    private BigInteger u;

    /**
     * After a successful init, exactly one of prikey and pubkey is non-null, matching the decrypt
     * flag.
     */
    private EcPrivateKey prikey;

    private EcPublicKey pubkey;

    /**
     * Holds the padding name exactly as passed to engineSetPadding. pad and unpad test it against
     * "NoPadding", so accepted names such as "None" or "Raw" take their padded path.
     */
    private String paddingMode = "PKCS1Padding";

    /**
     * Only ECB or None is accepted, case-insensitively, and nothing is recorded.
     */
    protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if ((!mode.equalsIgnoreCase("ECB")) && !mode.equalsIgnoreCase("None")) {
            throw new NoSuchAlgorithmException("Wrong mode type!");
        }
    }

    protected final void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding.equalsIgnoreCase("PKCS1") //
                || padding.equalsIgnoreCase("PKCS#1") //
                || padding.equalsIgnoreCase("PKCS1Padding") //
                || padding.equalsIgnoreCase("NoPadding") //
                || padding.equalsIgnoreCase("None") || padding.equalsIgnoreCase("Raw")) {
            paddingMode = padding;
            return;
        }
        throw new NoSuchPaddingException("Wrong padding scheme!");
    }

    protected final int engineGetBlockSize() {
        return 0;   // ECC 加密不是分组密码
    }

    protected final int engineGetOutputSize(int inputLen) {
        // A fixed 164 bytes is added to the input length in both directions, and the
        // buffer-writing doFinal demands that much room even when decrypting: 100 input bytes need
        // 264.
        return 164 + inputLen;
    }

    // 取得初始向量IV
    protected final byte[] engineGetIV() {
        return null;
    }

    protected final AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * True only when init was called with DECRYPT_MODE; any other opmode is treated as encryption
     * and needs a public key.
     */
    private boolean decrypt;

    /**
     * A public key is accepted only for encryption and a private key only for decryption. The
     * other key field is cleared, so a key from an earlier init cannot linger.
     */
    protected final void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (!(key instanceof EcPrivateKey) && !(key instanceof EcPublicKey))
            throw new InvalidKeyException("Key must be instance of either RSAPublicKey or RSAPrivateKey!");
        decrypt = (opmode == Cipher.DECRYPT_MODE);

        if (key instanceof EcPublicKey && !decrypt) {

            pubkey = (EcPublicKey) key;
            prikey = null;

        } else if (key instanceof EcPrivateKey && decrypt) {
            pubkey = null;

            prikey = (EcPrivateKey) key;
        } else {
            System.out.println("Error!!!!!!!!!!!!!!!!!!");
            throw new InvalidKeyException("key not match mode!");
        }
    }

    /**
     * Parameter objects of either kind are rejected, so only the key-only init can be used.
     */
    protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("This cipher do not support AlgorithmParameterSpecs");
    }

    protected final void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("This cipher do not support AlgorithmParameters");
    }

    // 连续多次调用update和doFinal方法，输出缓存大小可准备为getOutputSize(int inputLen)
    protected final byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // All data must be passed to a single doFinal call.
        throw new RuntimeException("You can't do an update when using PKCS1!");
    }

    // 连续多次调用update和doFinal方法，输出缓存大小可准备为getOutputSize(int inputLen)
    protected final int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        throw new RuntimeException("You can't do an update when using PKCS1!");
    }

    // Finish a multi-part transformation
    protected final byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // The temporary buffer has exactly engineGetOutputSize bytes, so the room check in the
        // buffer-writing doFinal cannot raise ShortBufferException here. A full buffer is returned
        // as is, a zero count yields null, and any other count gets a trimmed copy.
        byte[] o = new byte[engineGetOutputSize(inputLen)];
        int ret;
        try {
            ret = engineDoFinal(input, inputOffset, inputLen, o, 0);
            if (ret == o.length)
                return o;
        } catch (ShortBufferException e) {
            throw new RuntimeException("PANIC: Should not happned! " + e.getMessage());
        }
        if (ret == 0) {
            return null;
        } else {
            byte[] r = new byte[ret];
            System.arraycopy(o, 0, r, 0, ret);
            return r;
        }
    }

    // Finish a multi-part transformation
    protected final int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

        // The room check covers the whole 164-plus-input size before either branch runs.
        if (output.length - outputOffset < engineGetOutputSize(inputLen))
            throw new ShortBufferException("Output buffer too small!");

        byte[] indata = new byte[inputLen];
        System.arraycopy(input, inputOffset, indata, 0, inputLen);     //数据拷贝
        if (decrypt) {

            int outdatalen = 0;
            byte[] outdata = new byte[output.length + 4];
            try {
                // The private key is serialized to bytes on every call and passed to CipherService
                // together with the ciphertext.
                byte[] privatekey = EcKeyToByte.getBytePrivateKey(prikey);


                outdata = CipherService.EccDncData(privatekey, indata);
                if (outdata == null) {        //返回失败
                    output = null;
                    throw new RuntimeException("ECC Decrypt Error!");
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());        //返回错误
            }
            if (outdata.length > output.length) {
                throw new ShortBufferException("ECC Decrypt Error! OutData length : " + outdata.length);
            }
            System.arraycopy(outdata, 0, output, outputOffset, outdata.length);
            outdatalen = outdata.length;
            return outdatalen;
        } else {
            // Plaintext must be 1 to 136 bytes; lengths outside that range are reported as
            // ShortBufferException.
            if (inputLen > 136 || inputLen < 1) {
                throw new ShortBufferException("input Data too Long >136 || inputLen <1!");
            }


            int outdatalen = 0;
            byte[] outdata = null;

            try {
                byte[] publickey = EcKeyToByte.getBytePublicKey(pubkey);

                // A failure inside CipherService and a null result both surface as a
                // RuntimeException that keeps only the message.
                outdata = CipherService.EccEncData(publickey, indata);
                if (outdata == null) {        //返回失败
                    output = null;
                    throw new RuntimeException("ECC Encrypt Error!");
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());        //返回错误
            }

            System.arraycopy(outdata, 0, output, outputOffset, outdata.length);
            outdatalen = outdata.length;
            return outdatalen;
        }
    }

    protected int engineGetKeySize(Key key) {
        // The size comes from getCurveNum on the curve's Field; keys of any other type give 0.
        int keysize = 0;
        if (key instanceof EcPrivateKey)
        {
            EcPrivateKey pkey = (EcPrivateKey) key;
            keysize = ((Field) pkey.getParams().getCurve().getField()).getCurveNum();
        } else if (key instanceof EcPublicKey) {
            EcPublicKey pukey = (EcPublicKey) key;
            keysize = ((Field) pukey.getParams().getCurve().getField()).getCurveNum();
        }
        return keysize;
    }

    private static final BigInteger ZERO = BigInteger.valueOf(0);

    private static final BigInteger ONE = BigInteger.valueOf(1);

    // Pad the data
    private byte[] pad(byte[] input, int inputLen, int offset, int bt) throws BadPaddingException {
        // k is the byte length of n, and input longer than k - 11 is refused before any padding
        // mode is considered. Without padding, the input is right-aligned in k zero bytes.
        // Otherwise the block is 0x00, bt, padLen filler bytes, 0x00, then the data. With k = 128
        // and 100 input bytes, padLen is 25, bytes 2 to 26 are filler, byte 27 is the zero
        // separator and the data fills bytes 28 to 127.
        int modBits = n.bitLength();
        int k = (modBits + 7) / 8;

        if (inputLen > k - 11) {
            throw new BadPaddingException("Data too long for this modulus!");
        }

        if (paddingMode == null || paddingMode.equalsIgnoreCase("NoPadding")) {
            byte[] ed = new byte[k];
            System.arraycopy(input, offset, ed, k - inputLen, inputLen);
            return ed;
        }

        byte[] ed = new byte[k]; // 0x00 0x01 0xff 0xff ... 0xff 0x00 input

        int padLen = k - 3 - inputLen;
        ed[2 + padLen] = 0;
        ed[0] = 0;
        switch (bt) {
            case 0:
                for (int i = 1; i < 2 + padLen; i++) {
                    ed[i] = 0;
                }
                break;
            case 1:
                ed[1] = 1;
                for (int i = 2; i < 2 + padLen; i++) {
                    ed[i] = (byte) 0xff;
                }
                break;
            case 2:
                ed[1] = 2;
                byte[] b = new byte[1];
                SecureRandom sr = new SecureRandom();
                for (int i = 2; i < 2 + padLen; i++) {
                    b[0] = 0;
                    // Each filler byte is redrawn until it is nonzero, so the separator is the
                    // first zero after the type byte.
                    while (b[0] == 0) {
                        sr.nextBytes(b);
                    }
                    ed[i] = b[0];
                }
                break;
            default:
                throw new BadPaddingException("Wrong block type!");
        }
        System.arraycopy(input, offset, ed, padLen + 3, inputLen);

        return ed;
    }

    // Unpad the data
    private int unpad(byte[] input, int inputLen, int inOffset, byte[] output, int outOffset)
            throws BadPaddingException {
        // In the unpadded case, leading zero bytes are skipped and the rest is copied. len
        // subtracts inOffset from inputLen, so inputLen acts as an end index. With input 00 00 AB
        // CD, inputLen 4 and offset 0, padLen ends at 3, and 2 bytes are copied from index 2.
        if (paddingMode == null || paddingMode.equals("NoPadding")) {
            int padLen = 1;
            // Skip 0x00 padding
            while (input[inOffset + padLen - 1] == 0)
                padLen++;
            int len = inputLen - inOffset - padLen + 1;

            System.arraycopy(input, inOffset + padLen - 1, output, outOffset, len);
            return len;
        }
        int padLen = 1;

        // The block type is read from the byte at inOffset, so the input is expected to begin with
        // the type byte rather than the leading 0x00 that pad writes. For types 1 and 2, input 02
        // r r 00 D stops padLen at 3 on the zero, bumps it to 4, and copies data from index 4. For
        // type 0, the run of zeros is skipped instead.
        int bt = input[inOffset];
        switch (bt) {
            case 0:
                // Skip 0x00 padding
                while (input[inOffset + padLen + 1] == 0)
                    padLen++;
                padLen++;
                int len1 = inputLen - inOffset - padLen;
                System.arraycopy(input, inOffset + padLen, output, outOffset, len1);
                return len1;

            case 1:
            case 2:
                // Skip the block type, then the padding up to 0x00
                while (input[inOffset + padLen] != 0)
                    padLen++;
                padLen++; // skip 0x00
                int len = inputLen - inOffset - padLen;
                System.arraycopy(input, inOffset + padLen, output, outOffset, len);
                return len;
            default:
                throw new BadPaddingException("Wrong block type!");
        }
    }

    // 密文格式转换 (Da -> Gm)
    private byte[] Da2GmEcCipher(byte[] inputData)
    {
        // Reads a 2-byte little-endian length from the start and builds an array of 164 + len
        // bytes. The 32 bytes at offset 2 go to 32, those at 34 go to 96 and those at 202 go to
        // 128. The length is rewritten as 4 bytes at 160, and len data bytes from 66 land at 164.
        // Offsets 0 to 31 and 64 to 95 stay zero.
        byte[] lenData = new byte[2];
        int len = 0;
        System.arraycopy(inputData, 0, lenData, 0, 2);
        len = Bytetoint(lenData);
        byte[] tmpLen = inttoByteCharArray(len);


        byte[] gmData = new byte[100 + len + 64];
        System.arraycopy(inputData, 2, gmData, 32, 32);
        System.arraycopy(inputData, 34, gmData, 96, 32);
        System.arraycopy(inputData, 202, gmData, 128, 32);
        System.arraycopy(tmpLen, 0, gmData, 160, 4);
        System.arraycopy(inputData, 66, gmData, 164, len);

        return gmData;
    }

    // 密文格式转换 (Gm -> Da)
    private byte[] Gm2DaEcCipher(byte[] inputData)
    {
        // Reverses Da2GmEcCipher into a fixed 234-byte array. The 4-byte length at 160 is cut to 2
        // bytes and read back, so only its low 16 bits count. The data area from 66 up to the
        // block copied to 202 has room for 136 bytes.
        byte[] daData = new byte[234];
        byte[] lenData = new byte[4];
        int len = 0;
        System.arraycopy(inputData, 160, lenData, 0, 4);
        len = Bytetoint(lenData);
        byte[] tmpLen = inttoByteCharArray2(len);
        len = Bytetoint(tmpLen);

        System.arraycopy(tmpLen, 0, daData, 0, 2);
        System.arraycopy(inputData, 32, daData, 2, 32);
        System.arraycopy(inputData, 96, daData, 34, 32);
        System.arraycopy(inputData, 164, daData, 66, len);
        System.arraycopy(inputData, 128, daData, 202, 32);
        return daData;
    }

    // 小端字节序转整数
    private static int Bytetoint(byte[] lenBytes) {
        // Bytes are read from the last index to the first, so index 0 is least significant, and
        // adding 256 modulo 256 makes each byte unsigned. Example: {0x34, 0x12} gives 0x12 * 256 +
        // 0x34 = 4660.
        int rv = 0;
        int i = 0;
        int len = lenBytes.length;
        for (i = len - 1; i > -1; i--) {
            rv = rv * 256 + (lenBytes[i] + 256) % 256;
        }

        return rv;
    }

    // 整数转4字节小端数组
    private static byte[] inttoByteCharArray(int x) {
        // byteValue keeps the low 8 bits of each successive quotient by 256, so 300 becomes {0x2C,
        // 0x01, 0x00, 0x00}.
        byte[] rv;
        if (x <= Integer.MAX_VALUE) {
            Integer xo1 = new Integer(x);
            Integer xo2 = new Integer(x / 256);
            Integer xo3 = new Integer((x / 256) / 256);
            Integer xo4 = new Integer(((x / 256) / 256) / 256);
            rv = new byte[4];
            rv[3] = xo4.byteValue();
            rv[2] = xo3.byteValue();
            rv[1] = xo2.byteValue();
            rv[0] = xo1.byteValue();
        } else {
            rv = (byte[]) null;
        }

        return rv;
    }

    // 整数转2字节小端数组
    private static byte[] inttoByteCharArray2(int x) {
        // Only the two lowest bytes are kept, so values of 65536 or more lose their upper bits;
        // 300 gives {0x2C, 0x01}.
        byte[] rv;
        if (x <= Integer.MAX_VALUE) {
            Integer xo1 = new Integer(x);
            Integer xo2 = new Integer(x / 256);
            rv = new byte[2];
            rv[1] = xo2.byteValue();
            rv[0] = xo1.byteValue();
        } else {
            rv = (byte[]) null;
        }

        return rv;
    }
}
