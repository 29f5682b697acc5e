package com.dalverio.jce.provider.md;

import com.dalverio.jce.provider.ecc.ECSM3Pakg;
import com.dalverio.jce.provider.hsmcsp.DASocketService;
import com.dalverio.jce.provider.util.Util;

import java.security.MessageDigestSpi;

//SM3 hash function
public final class SM3 extends MessageDigestSpi implements Cloneable {
	private static final int HASH_SIZE = 32;// hash Byte Length

	private int context[] = new int[4];
	private int[] X = new int[16];

	private byte[] ecPublicKey = new byte[260];// Temp public key/data
	/**
	 * Session state: 0 means no device session, 1 means initialised, and 2 means at least one
	 * update sent. A digest or reset ends the session, and the next use opens a new one.
	 */
	private int flag = 0;

	private DASocketService socketService;
	private ECSM3Pakg pkg;

	private byte[] sm3Head = null;

	public SM3() {
		if ((flag == 2) || (flag == 1)) {
			socketService.DASS_Release_Select();
		}

		try {

			// -1- init parameters
			socketService = new DASocketService();
			pkg = new ECSM3Pakg();

			Util.Debug_Message("=============>SM3.SM3().\r\n");
			// -2- select sm3
			socketService.SM3_Select();
			// -3- init sm3
			byte[] getInitData = pkg.Sm3_Init_Pkg(ecPublicKey, 7);
			byte[] initData = socketService.DASS_SM3_Transport(getInitData);
			// The head returned by init must go with every later update and final packet.
			sm3Head = pkg.Sm3_init_UnPkg(initData);

			flag = 1;
		} catch (Exception e) {
			// On failure the instance is not handed out: the error is thrown.
			Util.Debug_Message("------->SM3.engineUpdate()" + e.getMessage() + ".\r\n");
			socketService.DASS_Release_Select();
			throw new RuntimeException("SM3 Init Error! " + e.getMessage());
		}
	}

	// 打开设备上新的 SM3 会话（digest 或 reset 之后再次使用时）
	private void Sm3_Open() {
		try {
			socketService.SM3_Select();
			byte[] initData = socketService.DASS_SM3_Transport(pkg.Sm3_Init_Pkg(ecPublicKey, 7));
			sm3Head = pkg.Sm3_init_UnPkg(initData);
			flag = 1;
		} catch (Exception e) {
			Util.Debug_Message("------->SM3.Sm3_Open()" + e.getMessage() + ".\r\n");
			socketService.DASS_Release_Select();
			throw new RuntimeException("SM3 Init Error! " + e.getMessage());
		}
	}

	private SM3(SM3 src) {
		context = src.context.clone();
		X = src.X.clone();
	}

	// 设备上的会话不能复制
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	protected void engineUpdate(byte input) {
		if (flag == 0)
			Sm3_Open();
		if ((flag != 1) && (flag != 2)) {
			Util.Debug_Message("------->SM3.engineUpdate() flag != 1.\r\n");
			return;
		}

		try {
			// Each single byte goes to the device as its own one-byte update packet.
			byte[] data = new byte[1];
			data[0] = input;
			byte[] updata = pkg.Sm3_Updata_Pkg(data, sm3Head);
			pkg.Sm3_Updata_UnPkg(socketService.DASS_SM3_Transport(updata));
			flag = 2;
		} catch (Exception e) {
			Util.Debug_Message("------->SM3.engineUpdate()" + e.getMessage() + ".\r\n");
			// Any failure ends the session and is thrown.
			flag = 0;
			socketService.DASS_Release_Select();
			throw new RuntimeException("SM3 Update Error! " + e.getMessage());

		}
	}

	protected void engineUpdate(byte[] data, int offset, int dataLen) {
		if (flag == 0)
			Sm3_Open();
		if ((flag != 1) && (flag != 2)) {
			Util.Debug_Message("------->SM3.engineUpdate() flag != 1.\r\n");
			return;
		}
		try {

			// split the input into blocks of at most 8000 bytes for the device
			int blockLen = 8000;
			// For dataLen 20000, loop is 2: two 8000-byte blocks and a 4000-byte tail. For 16000
			// the tail slot stays null and is skipped.
			int loop = dataLen / blockLen;
			int k = 0;
			byte originalmessage[][];

			originalmessage = new byte[loop + 1][];

			for (int m = 0; m < loop; m++)
				originalmessage[m] = new byte[blockLen];
			if (dataLen - loop * blockLen > 0)
				originalmessage[loop] = new byte[dataLen - loop * blockLen];

			for (k = 0; k < loop; k++)
				System.arraycopy(data, offset + k * blockLen, originalmessage[k], 0, blockLen);
			// After the loop k equals loop, so this fills the tail slot.
			if (originalmessage[k] != null)
				System.arraycopy(data, offset + k * blockLen, originalmessage[k], 0, dataLen - loop * blockLen);
			for (k = 0; k < loop + 1; k++) {
				if (originalmessage[k] == null)
					continue;

				byte[] updata = pkg.Sm3_Updata_Pkg(originalmessage[k], sm3Head);
				pkg.Sm3_Updata_UnPkg(socketService.DASS_SM3_Transport(updata));

			}

			// Also reached when dataLen is 0, with nothing sent.
			flag = 2;
		} catch (Exception e) {
			Util.Debug_Message("------->SM3.engineUpdate()" + e.getMessage() + ".\r\n");
			flag = 0;
			socketService.DASS_Release_Select();
			throw new RuntimeException("SM3 Update Error! " + e.getMessage());
		}
	}

	protected byte[] engineDigest() {
		// With no update since init, the digest is the hash of empty input.
		if (flag == 0)
			Sm3_Open();
		if ((flag != 1) && (flag != 2)) {
			Util.Debug_Message("------->SM3.engineDigest() flag!=2 .\r\n");
			return null;
		}

		byte[] sm3Data = null;

		try {

			byte[] digPkgData = pkg.Sm3_Final_Pkg(sm3Head);
			byte[] digData = socketService.DASS_SM3_Transport(digPkgData);

			sm3Data = pkg.Sm3_Final_UnPkg(digData);

			flag = 0;
			// The device session is released after each digest; the next use opens a new one.
			socketService.DASS_Release_Select();
			Util.Debug_Message("=============>SM3.engineDigest().\r\n");

		} catch (Exception e) {
			Util.Debug_Message("------->SM3.engineDigest()" + e.getMessage() + ".\r\n");
			flag = 0;
			socketService.DASS_Release_Select();
			throw new RuntimeException("SM3 Digest Error! " + e.getMessage());
		}

		return sm3Data;
	}

	protected void engineReset() {
		socketService.DASS_Release_Select();
		flag = 0;
		Util.Debug_Message("=============>SM3.engineReset().\r\n");
	}

	protected void coreUpdate(byte[] block, int offset) {
		System.out.println("com.dalverio.jce.provider.md.coreUpdate 11");
	}

}
