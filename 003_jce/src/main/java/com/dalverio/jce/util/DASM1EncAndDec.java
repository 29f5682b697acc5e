package com.dalverio.jce.util;

import com.dalverio.jce.provider.hsmcsp.DAPackage;
import com.dalverio.jce.provider.hsmcsp.DASocketService;
import com.dalverio.jce.provider.util.Util;

import java.security.SecureRandom;

public final class DASM1EncAndDec {

	private int Bytetoint(byte[] lenBytes) {
		int rv = 0;
		int i = 0;
		int len = lenBytes.length;

		for (i = 0; i < len; i++) {
			rv = rv * 256 + (lenBytes[i] + 256) % 256;
		}
		return rv;
	}

	private int errFlag = 0;
	private int blockSize = 1760;

	/**************************************************************************************
	* 接口名称：
	*
	* 函数功能：genSm1Key
	*
	* 入口参数：sm1Num：Sm1秘钥存储区域
	* flag:1不判断秘钥是否存在 直接生成；0判断是否存在秘钥，如果不存在，则产生。
	*
	* 出口参数：int
	*
	* 返回值:错误标识
	/**************************************************************************************/
	public int genSm1Key(int sm1Num, int flag)

	{
		byte[] sm1Key = new byte[16];
		byte[] getData = null;
		byte[] resultData = null;
		int errFlagTmp = 0;

		Util.Debug_Message("================>genSm1Key end \r\n");
		SecureRandom random = new SecureRandom();

		byte[] seed = random.generateSeed(20);// 产生20个值的byte数组做为随机数种子

		random.setSeed(seed);
		random.nextBytes(sm1Key);

		if (sm1Num > 300 || sm1Num < 1) {
			Util.Debug_Message("----------->sm1Num Error is: " + sm1Num + "\r\n");
			errFlagTmp = 0x03E9;
			return this.errFlag = errFlagTmp;
		}
		if ((flag != 1) && (flag != 0)) {
			Util.Debug_Message("----------->flag Error is: " + flag + "\r\n");
			errFlagTmp = 0x03EA;
			return this.errFlag = errFlagTmp;
		}

		try {
			if (flag == 0) {

				getData = DAPackage.Pkg_Data_Get_Key_Status(sm1Num);
				byte[] getResult = DASocketService.DASS_TransportFile(getData);

				resultData = new byte[4];
				for (int i = 4; i < getResult.length; i++) {
					resultData[i - 4] = getResult[i];
				}

				int keyStatus = Bytetoint(resultData);
				if (keyStatus == 2) {
					errFlagTmp = 0x03EB;
					Util.Debug_Message("=============Sm1 Key Is Existed\r\n");
					return this.errFlag = errFlagTmp;
				} else {
					if (keyStatus != 0) {
						errFlagTmp = 0x03EC;
						Util.Debug_Message("----------->get Sm1 Status Error is: " + flag + " keyStatus: " + keyStatus + "\r\n");
						return this.errFlag = errFlagTmp;
					}

				}
			}

			getData = DAPackage.Pkg_Data_Gen_Key(sm1Num, sm1Key, 16);

			byte[] getResult = DASocketService.DASS_TransportFile(getData);

			resultData = new byte[4];
			for (int i = 4; i < getResult.length; i++) {
				resultData[i - 4] = getResult[i];
			}
			if (errFlag != 0) {
				errFlag = Bytetoint(resultData);
				Util.Debug_Message("----------->genSm1Key Error code is: " + errFlag + "\r\n");
				return this.errFlag;
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		Util.Debug_Message("================>genSm1Key end \r\n");
		return 0;
	}

	/**************************************************************************************
	* 接口名称：
	*
	* 函数功能：SM1EncPad
	*
	* 入口参数：sm1KeyNum：Sm1秘钥存储区域
	* byte[] plainData 需加密数据
	*
	* 出口参数：byte[] 加密后数据 错误时返回null
	/**************************************************************************************/
	public byte[] SM1EncPad(int sm1KeyNum, byte[] plainData)

	{
		int macDataLen = 0, macTmpLen = 0;
		byte[] macData = null;
		byte[] getKey = null;
		byte[] getMac = null;
		byte[] getMacPkg = null;
		int loop = 0;
		byte[] enData = new byte[blockSize];
		byte[] sm1Key = new byte[16];
		byte[] resultData = null;

		Util.Debug_Message("================>SM1EncPad Start \r\n");
		if (plainData == null) {
			errFlag = 0x07D1;
			Util.Debug_Message("----------->SM1EncPad plainData Error is null\r\n");
			return null;
		}

		if (plainData.length == 0) {
			errFlag = 0x07D2;
			Util.Debug_Message("----------->SM1EncPad plainData Length Error is 0\r\n");
			return null;
		}

		if ((sm1KeyNum < 1) || (sm1KeyNum > 300)) {
			errFlag = 0x07D3;
			Util.Debug_Message("----------->SM1EncPad input Key Num Error is: " + sm1KeyNum + "\r\n");
			return null;
		}

		macDataLen = plainData.length;

		macTmpLen = macDataLen % 16;

		byte[] allData = new byte[plainData.length + 16 - macTmpLen];

		resultData = new byte[plainData.length + 16 - macTmpLen];

		System.arraycopy(plainData, 0, allData, 0, macDataLen);
		for (int i = macTmpLen; i < 16; i++) {

			allData[macDataLen + i - macTmpLen] = (byte) (16 - macTmpLen);
		}

		try {

			for (loop = 0; loop < (allData.length / blockSize); loop++) {
				System.arraycopy(allData, loop * blockSize, enData, 0, blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);

				getKey = DASocketService.DASS_Transport(getMacPkg);

				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1EncPad Enc 1 Error code is: " + errFlag + "\r\n");
					return null;
				}
				getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);

				System.arraycopy(getMac, 0, resultData, loop * blockSize, blockSize);

			}

			if ((allData.length % blockSize) != 0) {
				System.arraycopy(allData, loop * blockSize, enData, 0, allData.length % blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, allData.length % blockSize, sm1Key);
				getKey = DASocketService.DASS_Transport(getMacPkg);
				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1EncPad Enc 2 Error code is: " + errFlag + "\r\n");
					return null;
				}
				getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);

				System.arraycopy(getMac, 0, resultData, loop * blockSize, allData.length % blockSize);
			}

		} catch (Exception e) {
			errFlag = 0x07D4;
			Util.Debug_Message("----------->SM1EncPad Enc ERROR  errFlag is " + errFlag + "    " + e.getMessage() + "\r\n");
			return null;
		}

		Util.Debug_Message("================>SM1EncPad  End \r\n");
		return resultData;
	}

	public byte[] SM1DecPad(int sm1KeyNum, byte[] encData)

	{
		int macDataLen = 0, macTmpLen = 0;
		byte[] macData = null;
		byte[] getKey = null;
		byte[] getMac = null;
		byte[] getMacPkg = null;
		int loop = 0;
		byte[] enData = new byte[blockSize];
		byte[] sm1Key = new byte[16];
		byte[] resultData = new byte[encData.length];

		Util.Debug_Message("================>SM1DecPad Start \r\n");

		if (encData.length == 0) {
			errFlag = 0x0BBA;
			Util.Debug_Message("----------->SM1DecPad encData Length Error is 0 \r\n");

			return null;
		}

		if ((sm1KeyNum < 1) || (sm1KeyNum > 300)) {
			errFlag = 0x0BBB;
			Util.Debug_Message("----------->SM1DecPad input Key Num Error is: " + sm1KeyNum + "\r\n");
			return null;
		}

		macDataLen = encData.length;

		try {

			for (loop = 0; loop < (macDataLen / blockSize); loop++) {
				System.arraycopy(encData, loop * blockSize, enData, 0, blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);
				getKey = DASocketService.DASS_Transport(getMacPkg);
				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1DecPad  1 Error code is: " + errFlag + "\r\n");
					return null;
				}
				getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
				System.arraycopy(getMac, 0, resultData, loop * blockSize, blockSize);

			}

			if ((macDataLen % blockSize) != 0) {
				System.arraycopy(encData, loop * blockSize, enData, 0, macDataLen % blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, macDataLen % blockSize, sm1Key);
				getKey = DASocketService.DASS_Transport(getMacPkg);
				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1DecPad 2 Error code is: " + errFlag + "\r\n");
					return null;
				}
				getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
				System.arraycopy(getMac, 0, resultData, loop * blockSize, macDataLen % blockSize);
			}

		} catch (Exception e) {
			errFlag = 0x0BBC;
			Util.Debug_Message("----------->SM1DecPad ERROR  errFlag is " + errFlag + "    " + e.getMessage() + "\r\n");
			return null;
		}

		if ((resultData[resultData.length - 1] > 16) || (resultData[resultData.length - 1] < 1)) {
			errFlag = 0x0BBD;
			return null;
		}
		for (int index = 0; index < resultData[resultData.length - 1]; index++) {
			if (resultData[resultData.length - 1] != resultData[(resultData.length - 1) - index]) {
				errFlag = 0x0BBE;
				Util.Debug_Message("----------->SM1DecPad ERROR  errFlag is " + errFlag + "\r\n");
				return null;
			}
		}

		byte[] plainData = new byte[resultData.length - resultData[resultData.length - 1]];

		System.arraycopy(resultData, 0, plainData, 0, plainData.length);
		Util.Debug_Message("================>SM1DecPad End\r\n");
		return plainData;
	}

	public byte[] SM1EncNoPad(int sm1KeyNum, byte[] plainData)

	{
		int macDataLen = 0, macTmpLen = 0;
		byte[] macData = null;
		byte[] getKey = null;
		byte[] getMac = null;
		byte[] getMacPkg = null;
		int loop = 0;
		byte[] enData = new byte[blockSize];
		byte[] sm1Key = new byte[16];
		byte[] resultData = null;

		Util.Debug_Message("================>SM1EncNoPad Start \r\n");
		if (plainData == null) {
			errFlag = 0x0FA1;
			Util.Debug_Message("----------->SM1EncNoPad plainData Error is null\r\n");

			return null;
		}

		if (plainData.length % 16 != 0) {
			errFlag = 0x0FA2;
			Util.Debug_Message("----------->SM1EncNoPad plainData Length Error is" + plainData.length + " \r\n");

			return null;
		}

		if ((sm1KeyNum < 1) || (sm1KeyNum > 300)) {
			errFlag = 0x0FA3;
			Util.Debug_Message("----------->SM1EncNoPad input Key Num Error is: " + sm1KeyNum + "\r\n");

			return null;
		}

		macDataLen = plainData.length;

		resultData = new byte[plainData.length];

		try {

			for (loop = 0; loop < (macDataLen / blockSize); loop++) {
				System.arraycopy(plainData, loop * blockSize, enData, 0, blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);

				getKey = DASocketService.DASS_Transport(getMacPkg);

				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1EncNoPad 1 Error code is: " + errFlag + "\r\n");
					return null;
				}
				getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);

				System.arraycopy(getMac, 0, resultData, loop * blockSize, blockSize);
			}

			if ((plainData.length % blockSize) != 0) {
				System.arraycopy(plainData, loop * blockSize, enData, 0, plainData.length % blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBEncryptStd(16, sm1KeyNum, enData, plainData.length % blockSize, sm1Key);
				getKey = DASocketService.DASS_Transport(getMacPkg);

				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1EncNoPad 2 Error code is: " + errFlag + "\r\n");
					return null;
				}
				getMac = DAPackage.UnPkg_Data_SCB2ECBEncryptStd(getKey);

				System.arraycopy(getMac, 0, resultData, loop * blockSize, plainData.length % blockSize);
			}

		} catch (Exception e) {
			errFlag = 0x0FA4;
			Util.Debug_Message("----------->SM1EncNoPad ERROR  errFlag is " + errFlag + "    " + e.getMessage() + "\r\n");

			return null;
		}

		Util.Debug_Message("================>SM1EncNoPad End \r\n");
		return resultData;
	}

	public byte[] SM1DecNoPad(int sm1KeyNum, byte[] encData)

	{
		int macDataLen = 0, macTmpLen = 0;
		byte[] macData = null;
		byte[] getKey = null;
		byte[] getMac = null;
		byte[] getMacPkg = null;
		int loop = 0;
		byte[] enData = new byte[blockSize];
		byte[] sm1Key = new byte[16];
		byte[] resultData = new byte[encData.length];

		Util.Debug_Message("================>SM1DecNoPad Start \r\n");

		if (encData.length % 16 != 0) {
			errFlag = 0x138A;
			Util.Debug_Message("----------->SM1DecNoPad encData Length Error is 0 \r\n");

			return null;
		}

		if ((sm1KeyNum < 1) || (sm1KeyNum > 300)) {
			errFlag = 0x138B;
			Util.Debug_Message("----------->SM1DecNoPad input Key Num Error is: " + sm1KeyNum + "\r\n");

			return null;
		}

		macDataLen = encData.length;

		try {

			for (loop = 0; loop < (macDataLen / blockSize); loop++) {
				System.arraycopy(encData, loop * blockSize, enData, 0, blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, blockSize, sm1Key);

				getKey = DASocketService.DASS_Transport(getMacPkg);
				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1DecNoPad 1 Error code is: " + errFlag + "\r\n");
					return null;
				}

				getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
				System.arraycopy(getMac, 0, resultData, loop * blockSize, blockSize);

			}

			if ((macDataLen % blockSize) != 0) {
				System.arraycopy(encData, loop * blockSize, enData, 0, macDataLen % blockSize);
				getMacPkg = DAPackage.Pkg_Data_SCB2ECBDecryptStd(16, sm1KeyNum, enData, macDataLen % blockSize, sm1Key);
				getKey = DASocketService.DASS_Transport(getMacPkg);
				if (getKey.length < 12) {
					byte[] pSCB2EnData = new byte[4];
					for (int i = 4; i < getKey.length; i++) {
						pSCB2EnData[i - 4] = getKey[i];
					}

					errFlag = Bytetoint(pSCB2EnData);

					Util.Debug_Message("----------->SM1DecNoPad 2 Error code is: " + errFlag + "\r\n");
					return null;
				}
				getMac = DAPackage.UnPkg_Data_SCB2ECBDecryptStd(getKey);
				System.arraycopy(getMac, 0, resultData, loop * blockSize, macDataLen % blockSize);
			}

		} catch (Exception e) {
			errFlag = 0x138C;
			Util.Debug_Message("----------->SM1DecNoPad ERROR  errFlag is " + errFlag + "    " + e.getMessage() + "\r\n");

			return null;
		}

		Util.Debug_Message("================>SM1DecNoPad End\r\n");
		return resultData;
	}

	/**************************************************************************************
	* 接口名称：
	*
	* 函数功能：getErrorCode
	*
	* 入口参数：无
	*
	* 出口参数：int
	*
	* 返回值:错误代码
	/**************************************************************************************/
	public int getErrorCode()

	{

		return this.errFlag;
	}
}
