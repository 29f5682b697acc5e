/*
 * SM1 encryption and decryption done by the device, with the key named only by its slot number 1
 * to 300. genSm1Key stores 16 random bytes in a slot. The four cipher methods check their input,
 * cut the data into 1760-byte chunks and send each chunk as one ECB request through
 * DASocketService.DASS_Transport, joining the results in order. A failure returns null, or a
 * nonzero code from genSm1Key, and records its code in errFlag for getErrorCode.
 */
package com.dalverio.jce.util;

import com.dalverio.jce.provider.hsmcsp.DAPackage;
import com.dalverio.jce.provider.hsmcsp.DASocketService;
import com.dalverio.jce.provider.util.Util;

import java.security.SecureRandom;

/**
 * <p>SM1加解密算法</p>
 *
 * <p>
 *    SM1密钥按密钥号(1-300)保存在加密机内，加解密由加密机完成<br>
 *
 *    提供4种加解密算法:<br>
 *    1. 明文PKCS7填充后SM1加密 返回密文<br>
 *    2. 密文SM1解密后去除PKCS7填充 返回明文 <br>
 *    3. 明文SM1无填充加密 返回密文 <br>
 *    4. 密文SM1无填充解密 返回明文<br>
 * </p>
 */
public  final class DASM1EncAndDec {

    /**
     * Last failure code of this instance. 1001-1005 come from genSm1Key, 2001-2004 from SM1EncPad,
     * 3001-3006 from SM1DecPad, 4001-4004 from SM1EncNoPad and 5001-5004 from SM1DecNoPad, or the
     * code the device put in a short reply. No method sets it back to 0.
     */
    private int errFlag = 0;
    /**
     * Bytes per device request. 1760 = 110 × 16, so a chunk boundary always falls on an SM1 block
     * boundary.
     */
    private int blockSize = 1760;
       /**
        * 字节数组(大端)转换为整数
        * @param lenBytes byte[]
        * @return int
        */
    private int Bytetoint(byte[] lenBytes)
    {
        int rv = 0;
        int i = 0;
        int len = lenBytes.length;
        for(i=0; i<len; i++){
            rv = rv * 256 +  ((lenBytes[i] + 256) % 256);
        }
        return rv;
    }

     /**
      * Writes a fresh random key into slot sm1Num and returns 0, or an error code that is also
      * kept in errFlag. Flag 0 first asks the device for the slot's status and refuses to replace
      * an existing key. Flag 1 writes without asking.
      */
     public int genSm1Key(int sm1Num, int flag){
	//产生SM1密钥

        byte [] sm1Key = new byte[16];
        byte [] getData = null;
        byte [] resultData = null;

        Util.Debug_Message("================>genSm1Key end \r\n");

        // The 16 key bytes come from a SecureRandom reseeded with 20 bytes from generateSeed. They
        // are drawn before the arguments are checked.
        SecureRandom random = new SecureRandom();
        byte[] seed = random.generateSeed(20);
        random.setSeed(seed);
        random.nextBytes(sm1Key);
        // Slots run from 1 to 300 inclusive; anything outside gives 1001.
        if(sm1Num>300 || sm1Num<1)
        {

            Util.Debug_Message("----------->sm1Num Error is: "+sm1Num +"\r\n");
            errFlag = 1001;
            return errFlag;
        }

        // Only 0 (check first) and 1 (overwrite) are flags; anything else gives 1002.
        if(flag != 1 && flag != 0)
        {

            Util.Debug_Message("----------->flag Error is: "+flag +"\r\n");
            errFlag = 1002;
            return errFlag;
        }

        try
        {

            if(flag == 0)
            {

                getData = DAPackage.Pkg_Data_Get_Key_Status(sm1Num);
                byte [] getResult = DASocketService.DASS_TransportFile( getData );

                // Replies here are expected to be 8 bytes, with the status in bytes 4-7. A longer
                // reply overruns this 4-byte buffer, the exception is caught, and the result is
                // 1005.
                resultData = new byte[4];

                for ( int i = 4; i < getResult.length; i++ ){
                    resultData[i- 4] = getResult[i];
                }

                int keyStatus = Bytetoint(resultData);

                // Status 2 means the slot already holds a key, as DASocketServiceTest shows after
                // Pkg_Data_Gen_Key. Flag 0 then stops with 1003.
                if(keyStatus == 2){
                    errFlag = 1003;
                    Util.Debug_Message("=============Sm1 Key Is Existed\r\n");
                    return errFlag;
                }

                // Any other nonzero status gives 1004.
                if(keyStatus != 0){
                    errFlag = 1004;

                    Util.Debug_Message("----------->get Sm1 Status Error is: "+flag + " keyStatus: "+keyStatus +"\r\n");
                    return errFlag;
                }

            }
            // Sends the 16 random bytes to be stored in the slot. A nonzero code in bytes 4-7 of
            // the reply is returned as it is.
            getData = DAPackage.Pkg_Data_Gen_Key(sm1Num, sm1Key, 16);

            byte [] getResult = DASocketService.DASS_TransportFile( getData );

            resultData = new byte[4];

            for ( int i = 4; i < getResult.length; i++ ){
                resultData[i- 4] = getResult[i];
            }

            if(Bytetoint(resultData) != 0)
            {
                errFlag = Bytetoint(resultData);
                Util.Debug_Message("----------->genSm1Key Error code is: "+errFlag+ "\r\n");
                return errFlag;
            }
        }
        catch ( Exception e ) {
            // Any exception on the way, from transport or an oversized reply, gives 1005.
            System.out.println( e.getMessage() );
            errFlag = 1005;
            Util.Debug_Message("----------->genSm1Key ERROR  errFlag is " + errFlag + "\r\n");
            return errFlag;
        }

        Util.Debug_Message("================>genSm1Key end \r\n");
        return 0;
     }


     /**
      * SM1-PKCS7加密
      * @param sm1KeyNum int
      * @param plainData byte[]
      * @return byte[]
      */
     public byte[] SM1EncPad(int sm1KeyNum, byte[] plainData){

        // Encrypts with PKCS#7-style padding to a multiple of 16. Null input gives 2001, empty
        // input 2002, and a slot outside 1-300 gives 2003.
        int macDataLen = 0;
        int macTmpLen = 0;
        byte[] macData = null;
        byte [] getKey = null;
        byte [] getMac = null;
        byte [] getMacPkg = null;
        int loop = 0;
        byte [] enData = new byte[1760];
        byte [] sm1Key = new byte[16];

        Util.Debug_Message("================>SM1EncPad Start \r\n");
        if(plainData == null)
        {
            errFlag = 2001;
            Util.Debug_Message("----------->SM1EncPad plainData Error is null\r\n");
            return null;
        }

        //判断明文长度
        if(plainData.length == 0)
        {
            errFlag = 2002;
            Util.Debug_Message("----------->SM1EncPad plainData Length Error is 0\r\n");
            return null;
        }

        if(sm1KeyNum<1 || sm1KeyNum>300)
        {
            errFlag = 2003;
            Util.Debug_Message("----------->SM1EncPad input Key Num Error is: "+sm1KeyNum +"\r\n");
            return null;
        }

        // The pad length is 16 - len % 16, always 1 to 16. For 19 bytes it adds 13 bytes of value
        // 13, giving 32; for 32 bytes it adds a full block of sixteen 16s, giving 48.
        macDataLen = plainData.length;
        macTmpLen = macDataLen%16;
        byte [] allData = new byte[plainData.length + 16 - macTmpLen];

        //作明文填充
        byte [] resultData = new byte[plainData.length + 16 - macTmpLen];

        /*拷贝明文*/
        System.arraycopy(plainData, 0, allData, 0, macDataLen);

        /*作后填充*/
        for (int i=macTmpLen; i <16; i++)
        {
            // Fills the last 16 - macTmpLen bytes of allData, from macDataLen onward, with the pad
            // length.
            allData[ macDataLen + i - macTmpLen ] =(byte) (16-macTmpLen);
        }

        //加密
        try{
            // Sends each full 1760-byte chunk in turn. For example, 3600 bytes pad to 3616, so
            // there are two full chunks of 3520 bytes, and the 96 bytes left go in the tail
            // request below.
            for(loop=0; loop < allData.length/blockSize; loop++)
            {
                System.arraycopy(allData, loop*blockSize, enData, 0, blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                // A reply shorter than 12 bytes is taken as an error reply. Its bytes from index 4
                // become the device's code in errFlag, and the result is null.
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1EncPad Enc 1 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                // The unpacked cipher bytes land at the chunk's own offset, so the output keeps
                // the input's order.
                getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, blockSize);
            }
            if(allData.length%blockSize !=0 )
            {
                // enData is reused; only its first remainder bytes are sent, so bytes left from
                // the previous chunk after that point do not matter.
                System.arraycopy(allData, loop*blockSize, enData, 0, allData.length%blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, allData.length%blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1EncPad Enc 2 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, allData.length%blockSize);
            }
        }
        catch ( Exception e ) {
            // Any exception in transport or unpacking gives 2004.
            errFlag = 2004;
            Util.Debug_Message("----------->SM1EncPad Enc ERROR  errFlag is " + errFlag+"    "+e.getMessage()+"\r\n");
            return null;
        }

        Util.Debug_Message("================>SM1EncPad  End \r\n");

        return resultData;
    }

    /**
     * SM1-PKCS7解密
     * @param sm1KeyNum int
     * @param encData byte[]
     * @return byte[]
     */
    public byte[] SM1DecPad(int sm1KeyNum, byte[] encData){

        // Decrypts chunk by chunk exactly like SM1EncPad, then checks and strips the padding. Null
        // gives 3001, empty input 3002, a bad slot 3003, a transport exception 3004, a bad last
        // byte 3005, and a pad byte that does not match 3006.
        int macDataLen = 0;
        int macTmpLen = 0;
        byte[] macData = null;
        byte [] getKey = null;
        byte [] getMac = null;
        byte [] getMacPkg = null;
        int loop = 0;
        byte [] enData = new byte[1760];
        byte [] sm1Key = new byte[16];

        Util.Debug_Message("================>SM1DecPad Start \r\n");

        if(encData == null)
        {
            errFlag = 3001;
            Util.Debug_Message("----------->SM1DecPad encData Error is null \r\n");
            return null;
        }

        // The output is as long as the ciphertext. Unlike SM1DecNoPad, no multiple-of-16 check is
        // made here; the device gets whatever length arrives.
        byte [] resultData = new byte[encData.length];

        //判断密文长度
        if(encData.length == 0)
        {
            errFlag = 3002;
            Util.Debug_Message("----------->SM1DecPad encData Length Error is 0 \r\n");
            return null;
        }

        if(sm1KeyNum<1 || sm1KeyNum>300)
        {
            errFlag = 3003;
            Util.Debug_Message("----------->SM1DecPad input Key Num Error is: "+sm1KeyNum + "\r\n");
            return null;
        }

        //解密
        macDataLen = encData.length;
        try{
            // Uses the same 1760-byte chunking and short-reply rule as encryption.
            for(loop=0; loop < macDataLen/blockSize; loop++)
            {
                System.arraycopy(encData, loop*blockSize, enData, 0, blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1DecPad  1 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, blockSize);
            }
            if( macDataLen%blockSize !=0 )
            {
                System.arraycopy( encData, loop*blockSize, enData, 0, macDataLen%blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, macDataLen%blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1DecPad 2 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, macDataLen%blockSize);
            }
        }
        catch ( Exception e ) {
            errFlag = 3004;
            Util.Debug_Message("----------->SM1DecPad ERROR  errFlag is " + errFlag+"    "+e.getMessage()+"\r\n");
            return null;
        }

        //去除尾填充
        if(resultData[resultData.length-1] > 16 || resultData[resultData.length-1] < 1)
        {
            // The last byte must be 1 to 16. Bytes of 0x80 or more are negative in Java, so they
            // fail this test too.
            errFlag = 3005;
            return null;
        }

        // Every one of the last n bytes must equal n, where n is the last byte. For n = 13, bytes
        // len-13 through len-1 must all be 13.
        for(int index=0; index< resultData[resultData.length-1];index++)
        {
            if(resultData[resultData.length-1] != resultData[resultData.length-1-index])
            {
                errFlag = 3006;
                Util.Debug_Message("----------->SM1DecPad ERROR  errFlag is " + errFlag +"\r\n");
                return null;
            }
        }
        // The plaintext is len - n bytes; with 32 bytes and n = 13 it is 19.
        byte [] plainData = new byte[resultData.length-resultData[resultData.length-1]];
        System.arraycopy(resultData, 0, plainData, 0, plainData.length);

        Util.Debug_Message("================>SM1DecPad End\r\n");

        return plainData;
    }


    /**
     * SM1分组加密(无填充加密)
     * @param sm1KeyNum int:密钥号
     * @param plainData byte[]:明文
     * @return byte[]:密文
     */
    public byte [] SM1EncNoPad(int sm1KeyNum, byte[] plainData)
    {
        // Encrypts without padding, so the length must be a multiple of 16 (4002). An empty array
        // passes that check and comes back empty without any device request. Null gives 4001, a
        // bad slot 4003, and an exception 4004.
        int macDataLen = 0;
        int macTmpLen = 0;
        byte[] macData = null;
        byte [] getKey = null;
        byte [] getMac = null;
        byte [] getMacPkg = null;
        int loop = 0;
        byte [] enData = new byte[blockSize];
        byte [] sm1Key = new byte[16];

        Util.Debug_Message("================>SM1EncNoPad Start \r\n");

        if(plainData == null)
        {
            errFlag = 4001;
            Util.Debug_Message("----------->SM1EncNoPad plainData Error is null\r\n");
            return null;
        }

        if(plainData.length%16 !=0)
        {
            errFlag = 4002;
            Util.Debug_Message("----------->SM1EncNoPad plainData Length Error is" + plainData.length+" \r\n");
            return null;
        }

        //判断密钥索引号合法性
        if(sm1KeyNum<1 || sm1KeyNum>300)
        {
            errFlag = 4003;
            Util.Debug_Message("----------->SM1EncNoPad input Key Num Error is: "+sm1KeyNum +"\r\n");
            return null;
        }

        macDataLen = plainData.length;
        // The ciphertext is exactly as long as the plaintext, since ECB without padding keeps the
        // length.
        byte [] resultData = new byte[plainData.length];

        //加密
        try{
            // Full 1760-byte chunks first, then one tail request for the remainder, which is
            // always a multiple of 16 here.
            for(loop=0; loop < macDataLen/blockSize; loop++)
            {
                System.arraycopy(plainData, loop*blockSize, enData, 0, blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1EncNoPad 1 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, blockSize);
            }
            if(plainData.length%blockSize != 0 )
            {
                System.arraycopy(plainData, loop*blockSize, enData, 0, plainData.length%blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, plainData.length%blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1EncNoPad 2 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, plainData.length%blockSize);
            }
        }
        catch ( Exception e ) {
            errFlag = 4004;
            Util.Debug_Message("----------->SM1EncNoPad ERROR  errFlag is " + errFlag+"    "+e.getMessage()+"\r\n");
            return null;
        }

        Util.Debug_Message("================>SM1EncNoPad End \r\n");
        return resultData;
    }

    /**
     * SM1分组加密(无填充解密)
     * @param sm1KeyNum int:密钥号
     * @param encData byte[]:密文
     * @return byte[]:明文
     */
    public byte [] SM1DecNoPad(int sm1KeyNum, byte[] encData)
    {
        // Mirrors SM1EncNoPad for decryption. Null gives 5001, a length that is not a multiple of
        // 16 gives 5002, a bad slot 5003, and an exception 5004. Empty input returns an empty
        // array.
        int macDataLen = 0;
        int macTmpLen = 0;
        byte[] macData = null;
        byte [] getKey = null;
        byte [] getMac = null;
        byte [] getMacPkg = null;
        int loop = 0;
        byte [] enData = new byte[blockSize];
        byte [] sm1Key = new byte[16];

        Util.Debug_Message("================>SM1DecNoPad Start \r\n");

        if(encData == null)
        {
            errFlag = 5001;
            Util.Debug_Message("----------->SM1DecNoPad encData Error is null \r\n");
            return null;
        }

        // Allocated before the length checks. When a check fails it is simply left unused.
        byte [] resultData = new byte[encData.length];

        //判断密文长度
        if(encData.length%16 !=0)
        {
            errFlag = 5002;
            Util.Debug_Message("----------->SM1DecNoPad encData Length Error is 0 \r\n");
            return null;
        }

        //判断密钥索引号合法性
        if(sm1KeyNum<1 || sm1KeyNum>300)
        {
            errFlag = 5003;
            Util.Debug_Message("----------->SM1DecNoPad input Key Num Error is: "+sm1KeyNum +"\r\n");
            return null;
        }

        //解密
        macDataLen = encData.length;
        try{
            // Each chunk of 1760 bytes and the final tail are decrypted in order into matching
            // offsets of resultData.
            for(loop=0; loop < macDataLen/blockSize; loop++)
            {
                System.arraycopy(encData, loop*blockSize, enData, 0, blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1DecNoPad 1 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, blockSize);
            }
            if( macDataLen%blockSize !=0 )
            {
                System.arraycopy( encData, loop*blockSize, enData, 0, macDataLen%blockSize);
                getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, macDataLen%blockSize, sm1Key);
                getKey = DASocketService.DASS_Transport( getMacPkg );
                if(getKey.length<12)
                {
                    byte [] pSCB2EnData = new byte[4];
                    for (int i = 4; i < getKey.length; i++ ){
                        pSCB2EnData[i-4] = getKey[i];
                    }
                    errFlag = Bytetoint(pSCB2EnData);
                    Util.Debug_Message("----------->SM1DecNoPad 2 Error code is: "+ errFlag +"\r\n");
                    return null;
                }

                getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
                System.arraycopy( getMac, 0, resultData, loop*blockSize, macDataLen%blockSize);
            }
        }
        catch ( Exception e ) {
            errFlag = 5004;
            Util.Debug_Message("----------->SM1DecNoPad ERROR  errFlag is " + errFlag+"    "+e.getMessage()+"\r\n");
            return null;
        }

        Util.Debug_Message("================>SM1DecNoPad End\r\n");
        return resultData;
    }

    /**
     * 获取错误码
     * @return int
     */
    public int getErrorCode()
    {
        // Gives the code of the most recent failure on this instance. Since errFlag is never
        // reset, 0 means no call has failed yet, not that the last call succeeded.
        return errFlag;
    }
}
