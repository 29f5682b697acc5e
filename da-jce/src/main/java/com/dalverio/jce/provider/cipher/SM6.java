/*
 * Implements an SM6 block-cipher provider whose block transforms are performed by CipherService,
 * in ECB or CBC mode with PKCS5 padding on 16-byte blocks. Every update and doFinal first goes
 * through takeBlocks, which joins the bytes left in buffered with the new input and releases only
 * what may be processed now. internalUpdate then feeds those bytes to CipherService in 1392-byte
 * segments and advances the CBC chain after each one. doFinal appends padding when encrypting, or
 * checks and strips it when decrypting, and then resets chain to iv. The mode must be set before
 * engineInit, because init uses it to decide whether an IV is required or generated; init must
 * also precede any update or doFinal, because it captures the key bytes, opmode and chain.
 */
package com.dalverio.jce.provider.cipher;

import com.dalverio.jce.provider.hsmcsp.CipherService;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class SM6 extends CipherSpi {

    /*
     * SM6 Block Size
     */
    private final static int BLOCK_SIZE = 16;
    /**
     * current key *
     */
    private Key key;

    /**
     * Raw encoded bytes of the key taken at init; every CipherService call receives this array.
     */
    private byte[] SCB2Key;

    /**
     * Padding
     */
    private Padding padding;

    /**
     * Mode
     */
    private Mode mode;

    /**
     * SM6_ECB 4097
     */
    public int SM6_ECB = 0x1001;

    /**
     * SM6_CBC 4098
     */
    public int SM6_CBC = 0x1002;

    /**
     * Starts as ECB; engineSetMode switches it, and internalUpdate and nextChain compare it
     * against SM6_ECB and SM6_CBC on every segment.
     */
    private int SCB2Mode = SM6_ECB;

    // 不支持复制实例
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Mode names are matched case-insensitively; any other name leaves the current mode untouched
     * and throws.
     */
    protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode.equalsIgnoreCase("ECB")) {
            SCB2Mode = SM6_ECB;
        } else if (mode.equalsIgnoreCase("CBC")) {
            SCB2Mode = SM6_CBC;
        } else {
            throw new NoSuchAlgorithmException();
        }
    }

    /**
     * Only the name is checked and nothing is stored, because both doFinal methods apply PKCS5
     * padding unconditionally.
     */
    protected final void engineSetPadding(String _padding) throws NoSuchPaddingException {
        // 仅支持 PKCS5Padding
        if (_padding.equalsIgnoreCase("PKCS5padding")) {
        } else {
            throw new NoSuchPaddingException();
        }
    }

    public int engineGetBlockSize() {
        return BLOCK_SIZE;
    }

    /**
     * Bytes still held in buffered are counted together with the new input. When encrypting, the
     * total rounds up to the next multiple of 16, and a whole block is added when it is already
     * aligned: 5 buffered plus 20 new gives 25, so (25 + 16) / 16 * 16 = 32, while a total of 32
     * gives 48. When decrypting, the plain total is returned, which is an upper bound because
     * padding is removed only afterwards.
     */
    protected final int engineGetOutputSize(int inputLen) {
        int blocksize = BLOCK_SIZE;
        inputLen += buffered.length;
        if (opmode == Cipher.DECRYPT_MODE)
            return inputLen;
        else
            return ((inputLen + blocksize) / blocksize) * blocksize;
    }

    /**
     * Set from an IvParameterSpec or generated at CBC encrypt init; an encrypt init without a spec
     * clears it, while a decrypt init without a spec keeps the one from the previous init.
     */
    private byte[] iv = null;

    // CBC 链接向量：初始为 iv，每段处理后为最后一个密文块
    private byte[] chain = null;

    // 本次 init 是否给出了 iv
    private boolean ivGiven = false;

    // update 尚未处理的数据（不足一块，解密时还有最后一块）
    private byte[] buffered = new byte[0];

    // 返回初始向量IV
    protected final byte[] engineGetIV() {
        // Returns the iv field itself, so it is null for ECB encryption unless a spec was given.
        return iv;
    }

    /**
     * No AlgorithmParameters are produced, so the IV generated for CBC encryption can only be read
     * through getIV.
     */
    protected final AlgorithmParameters engineGetParameters() {
        return null;
    }

    /**
     * Zero until the first init; update and doFinal branch on it to choose between encrypting and
     * decrypting.
     */
    private int opmode = 0;

    /**
     * ivGiven is set only by the spec overload just before it delegates here, and it is consumed
     * and cleared at once, so a later init without a spec does not treat the old IV as freshly
     * supplied. CBC decryption needs an IV from this init or an earlier one. CBC encryption
     * without one gets 16 new random bytes.
     */
    protected final void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // 加密时未给出 iv，则每次 init 产生新的 iv
        if (!ivGiven && (opmode == Cipher.ENCRYPT_MODE))
            iv = null;
        ivGiven = false;
        if ((opmode == Cipher.DECRYPT_MODE) && (SCB2Mode != SM6_ECB)) {
            if (iv == null)
                throw new InvalidKeyException("Parameters missing!");
        }
        if ((opmode == Cipher.ENCRYPT_MODE) && (SCB2Mode == SM6_CBC)) {
            if (iv == null) {
                iv = new byte[BLOCK_SIZE];
                try {
                    //produce IV by SecureRandom
                    SecureRandom sr = new SecureRandom();
                    // A new SecureRandom is created for the IV; the random argument is not
                    // consulted.
                    sr.nextBytes(iv);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException("Create IV Error!");
                }
            }
        }
        // Resetting chain to iv and emptying buffered makes each init start a new message,
        // discarding any partial data from before.
        this.opmode = opmode;
        this.SCB2Key = key.getEncoded();
        chain = iv;
        buffered = new byte[0];
    }

    protected final void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            // Because of the cast, any spec that is not an IvParameterSpec fails with
            // ClassCastException; a null spec leaves ivGiven false.
            iv = ((IvParameterSpec) params).getIV();
            ivGiven = true;
        }
        engineInit(opmode, key, random);
    }

    protected final void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // This overload always throws, so only the spec overload or the key-only overload can
        // initialise the cipher.
        throw new InvalidKeyException("Parameters missing!");
    }

    // 连续多次调用update和doFinal方法，输出缓存大小可准备为getOutputSize(int inputLen)
    protected final int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        // takeBlocks releases only whole blocks, and when decrypting it holds back the last one.
        // The room check and internalUpdate therefore see only what is processed now, and the
        // returned count may be zero.
        input = takeBlocks(input, inputOffset, inputLen, false);
        inputOffset = 0;
        inputLen = input.length;
        if (output.length - outputOffset < inputLen) {
            throw new ShortBufferException();
        }
        return internalUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    // 连续多次调用update和doFinal方法，输出缓存大小可准备为getOutputSize(int inputLen)
    protected final byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The returned array is exactly as long as the released blocks, so it is empty when
        // everything stays buffered.
        input = takeBlocks(input, inputOffset, inputLen, false);
        inputOffset = 0;
        inputLen = input.length;
        byte[] tmp = new byte[inputLen];
        internalUpdate(input, inputOffset, inputLen, tmp, 0);
        return tmp;
    }

    // Finish a multi-part transformation
    protected final int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // The room check runs before takeBlocks, so engineGetOutputSize still counts the buffered
        // bytes.
        if (output.length - outputOffset < engineGetOutputSize(inputLen)) {
            throw new ShortBufferException();
        }
        // With last set, takeBlocks returns every buffered byte plus the input and leaves buffered
        // empty.
        input = takeBlocks(input, inputOffset, inputLen, true);
        inputOffset = 0;
        inputLen = input.length;
        int outputLen = 0;
        if (opmode == Cipher.DECRYPT_MODE) {
            if (inputLen % BLOCK_SIZE != 0)
                throw new IllegalBlockSizeException("Input length not multiple of 16 bytes!");
            internalUpdate(input, inputOffset, inputLen, output, outputOffset);
            // 去除 Padding
            int padlen = padLength(output, outputOffset, inputLen);
            outputLen = inputLen - padlen;
        } else      //encrypt mode
        {
            // Padding fills up to engineGetOutputSize: 20 bytes become 32 with twelve 0x0C bytes
            // appended, and an empty or aligned input gets a full block of 0x10 bytes.
            byte[] indata = new byte[engineGetOutputSize(inputLen)];
            System.arraycopy(input, inputOffset, indata, 0, inputLen);
            int padlen = engineGetOutputSize(inputLen) - inputLen;
            for (int i = 0; i < padlen; i++)
                indata[inputLen + i] = (byte) padlen;
            internalUpdate(indata, 0, indata.length, output, outputOffset);
            outputLen = indata.length;
        }
        // Resetting chain to iv lets the same instance process another message with the same IV
        // without a new init.
        chain = iv;
        return outputLen;
    }

    // Finish a multi-part transformation
    protected final byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        // Follows the same steps as the buffer-writing doFinal, but allocates the result itself;
        // decrypted data is copied into an array trimmed to the unpadded length.
        input = takeBlocks(input, inputOffset, inputLen, true);
        inputOffset = 0;
        inputLen = input.length;
        int outputLen = 0;
        if (opmode == Cipher.DECRYPT_MODE) {
            if (inputLen % BLOCK_SIZE != 0)
                throw new IllegalBlockSizeException("Input length not multiple of 16 bytes!");
            byte[] outdata = new byte[inputLen];
            internalUpdate(input, inputOffset, inputLen, outdata, 0);
            // 去除 Padding
            int padlen = padLength(outdata, 0, inputLen);
            byte[] output = new byte[inputLen - padlen];
            System.arraycopy(outdata, 0, output, 0, output.length);
            chain = iv;
            return output;
        } else      //encrypt mode
        {
            byte[] indata = new byte[engineGetOutputSize(inputLen)];
            System.arraycopy(input, inputOffset, indata, 0, inputLen);
            int padlen = engineGetOutputSize(inputLen) - inputLen;
            for (int i = 0; i < padlen; i++)
                indata[inputLen + i] = (byte) padlen;

            byte[] output = new byte[engineGetOutputSize(inputLen)];
            internalUpdate(indata, 0, indata.length, output, 0);
            chain = iv;
            return output;
        }
    }


    // 缓存数据加上本次输入：结束时全部取出；update 时只取整块，解密时留下最后一块给 doFinal 去除 Padding
    private byte[] takeBlocks(byte[] input, int inputOffset, int inputLen, boolean last) {
        // Example: when decrypting with nothing buffered, an update of 32 bytes releases 16 and
        // keeps the last 16, so doFinal can strip padding from them; when encrypting, an update of
        // 20 bytes releases 16 and keeps 4.
        byte[] all = new byte[buffered.length + inputLen];
        System.arraycopy(buffered, 0, all, 0, buffered.length);
        if (inputLen > 0)
            System.arraycopy(input, inputOffset, all, buffered.length, inputLen);
        int len = last ? all.length : all.length - all.length % BLOCK_SIZE;
        if (!last && (opmode == Cipher.DECRYPT_MODE) && (len == all.length) && (len > 0))
            len -= BLOCK_SIZE;
        buffered = Arrays.copyOfRange(all, len, all.length);
        return Arrays.copyOf(all, len);
    }

    // 校验 PKCS5 Padding 并返回其长度
    private static int padLength(byte[] data, int offset, int len) throws BadPaddingException {
        // The last byte gives the pad length, which must lie between 1 and 16, must not exceed
        // len, and must match every one of the final padlen bytes; an empty input is rejected
        // outright.
        if (len < 1) {
            throw new BadPaddingException("Invalid padding!");
        }
        int padlen = data[offset + len - 1] & 0xff;
        if (padlen < 1 || padlen > BLOCK_SIZE || padlen > len) {
            throw new BadPaddingException("Invalid padding!");
        }
        for (int i = len - padlen; i < len; i++) {
            if (data[offset + i] != (byte) padlen) {
                throw new BadPaddingException("Invalid padding!");
            }
        }
        return padlen;
    }

    /**
     * Input whose length is not a multiple of 16 is skipped and 0 is returned. 1392 is 87 blocks,
     * so each segment stays block-aligned. For example, 3000 bytes run as two full segments
     * followed by a 216-byte tail, 2784 bytes return right after the loop, and exactly 1392 bytes
     * skip the loop because the test is strictly greater.
     */
    private final int internalUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        //判断input的数据长度是否为16的倍数
        if (inputLen % BLOCK_SIZE != 0) {
            return 0;
        }
        byte[] outdata;
        int totallen = 0;
        int loop = 0;
        // 数据按1392字节分段处理
        if (inputLen > 1392) {
            loop = inputLen / 1392;
        }
        for (int i = 0; i < loop; i++) {
            byte[] indata = new byte[1392];
            System.arraycopy(input, inputOffset + i * 1392, indata, 0, 1392);
            outdata = null;
            try {
                if (opmode == Cipher.DECRYPT_MODE) {
                    if (SCB2Mode == SM6_ECB) {
                        outdata = CipherService.SM6ECBDec(SCB2Key, indata, 0);
                    } else if (SCB2Mode == SM6_CBC) {
                        // In CBC mode the current chain travels with each segment, so segments
                        // must be processed in order.
                        outdata = CipherService.SM6CBCDec(SCB2Key, indata, 0, chain.length, chain);
                    }
                    if (outdata == null) {        //返回失败
                        throw new RuntimeException("SM6 Error!");
                    }
                } else {         //加密状态
                    if (SCB2Mode == SM6_ECB) {
                        outdata = CipherService.SM6ECBEnc(SCB2Key, indata, 0);
                    } else if (SCB2Mode == SM6_CBC) {
                        outdata = CipherService.SM6CBCEnc(SCB2Key, indata, 0, chain.length, chain);
                    }
                    if (outdata == null) {        //返回失败
                        throw new RuntimeException("SM6 Error!");
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());        //返回错误
            }
            int outdatalen = outdata.length;
            // The chain is advanced before the copy, so the next segment continues the CBC chain.
            nextChain(indata, outdata);

            System.arraycopy(outdata, 0, output, outputOffset + i * 1392, outdatalen);
            totallen = totallen + outdatalen;
        }
        if ((inputLen - loop * 1392) == 0) {                  //刚好满足
            return totallen;
        }
        byte[] indata = new byte[inputLen - loop * 1392];
        System.arraycopy(input, inputOffset + loop * 1392, indata, 0, inputLen - loop * 1392);
        outdata = null;
        try {
            if (opmode == Cipher.DECRYPT_MODE) {
                if (SCB2Mode == SM6_ECB) {
                    outdata = CipherService.SM6ECBDec(SCB2Key, indata, 0);
                } else if (SCB2Mode == SM6_CBC) {
                    outdata = CipherService.SM6CBCDec(SCB2Key, indata, 0, chain.length, chain);
                }
                if (outdata == null) {        //返回失败
                    throw new RuntimeException("SM6 Error!");
                }
            } else {      //加密状态
                if (SCB2Mode == SM6_ECB) {
                    outdata = CipherService.SM6ECBEnc(SCB2Key, indata, 0);
                } else if (SCB2Mode == SM6_CBC) {
                    outdata = CipherService.SM6CBCEnc(SCB2Key, indata, 0, chain.length, chain);
                }
                if (outdata == null) {        //返回失败
                    throw new RuntimeException("SM6 Error!");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());        //返回错误
        }
        int outdatalen = outdata.length;
        nextChain(indata, outdata);
        System.arraycopy(outdata, 0, output, outputOffset + loop * 1392, outdatalen);
        totallen = totallen + outdatalen;
        return totallen;
    }

    // CBC 下一段的链接向量为本段最后一个密文块
    private void nextChain(byte[] indata, byte[] outdata) {
        // chain is recomputed here from the segment's last ciphertext block rather than read back
        // from CipherService: that block comes from the input when decrypting and from the output
        // when encrypting. In ECB mode chain stays unchanged.
        if (SCB2Mode == SM6_CBC)
            chain = Arrays.copyOfRange(opmode == Cipher.DECRYPT_MODE ? indata : outdata, indata.length - BLOCK_SIZE, indata.length);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Reports 128 for any key without inspecting it.
        return 128;
    }

}
