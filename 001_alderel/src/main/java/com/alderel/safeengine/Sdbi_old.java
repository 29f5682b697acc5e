/*
 * Encrypts and decrypts byte arrays in ECB mode with a 64-bit block cipher of the IDEA structure
 * under a 16-byte key: multiplication modulo 65537, addition modulo 65536, XOR and eight rounds.
 * The final block is padded with 0x01 followed by zeros. SDBIEncryptData and SDBIDecryptData pass
 * through Crypt_*_Data_S and CSP_SDBI*, which split input into FIRST, MID and LAST chunks, or a
 * single ONLY chunk; Enc_/Dec_Message_SDBI check each chunk and enc_/dec_message_sdbi process it
 * with ecb_*_proc and cip. Decryption stores the pad length in the outZeroLength field, and
 * SDBIDecryptData reads and resets it, so calls on one instance must not overlap.
 */
package com.alderel.safeengine;

public class Sdbi_old {
	/**
	 * Modulus 2^16+1 used by inv; in this arithmetic the 16-bit value 0 stands for 65536.
	 */
	private final int  maxim = 65537; 
	private final int RTN_ERR = 1;
	private final int RTN_OK = 0;
	private final int MAX_TEXT_LEN = 2048;  //最大加密长度
	private final int ENC_MSG_LAST_ECB = 115;
	private final int E_M_S = 11;  //SEC_FUNC_ENC_MESSAGE_SDBI
	private final int Dec_M_S = 7; //SEC_FUNC_DEC_MESSAGE_SDBI
	/**
	 * Chunk status codes: FIRST and MID take exactly MAX_BLOCK_LEN bytes with no padding, while
	 * LAST and ONLY take up to MAX_BLOCK_LEN bytes and get padded.
	 */
	private final int FIRST = 1;
	private final int MID = 2;
	private final int LAST = 3;
	private final int ONLY = 4;
	private final int MAX_BLOCK_LEN = 4096; //最大进行块加密的长度
	/**
	 * Pad length (the marker plus its zeros) found by the latest LAST or ONLY decryption;
	 * SDBIDecryptData subtracts it from the input length and then clears it.
	 */
	private int outZeroLength = 0;
	/**
	 * Packs inDataSize bytes big-endian into inDataSize/2 shorts, so 0x12,0x34 becomes 0x1234, and
	 * an odd trailing byte is ignored; the signed high byte does no harm because the cast to short
	 * keeps only the low 16 bits.
	 */
	void idea_uchar_to_ushort(byte[] inData, int inDataSize, short[] outData)	
	{    
		int j = inDataSize/2;
		int k = 0;
		for(int i=0; i<j; i++)
		{
			outData[i] = (short) (inData[k] * 256 + (inData[k + 1] & 0xFF));
			k += 2;
		}
	}
	/**
	 * Reverse of idea_uchar_to_ushort: writes inDataSize shorts as 2*inDataSize big-endian bytes,
	 * so outData must hold that many.
	 */
	void idea_ushort_to_uchar(short[] inData, int inDataSize, byte[] outData)	
	{    
		int j = inDataSize;
		int k = 0;
		for(int i=0; i<j; i++)
		{
			outData[k++] = (byte) (((inData[i] & 0xFFFF) >>> 8 ));
			outData[k++] = (byte) (inData[i]);
		}
	}

	/**
	 * Expands the 16-byte key into 56 subkeys, written as 112 bytes into enkey_array; the first 8
	 * are the key words, and each later group of 8 is the previous 128-bit group rotated left by
	 * 25 bits. cip reads only the first 52.
	 */
	void gen_i_enkey(byte []inkey, byte[] enkey_array)	
	{
		short []t_inkey = new short[8]; 
		short []t_enkey_array = new short[56];

		idea_uchar_to_ushort(inkey, 16, t_inkey);
		short i, k = 0;		
		for (i = 0; i < 8; i++) 
		{ 
			t_enkey_array[k++] = t_inkey[i];	
		}
		short[] p = t_enkey_array;
		int point = 0;
		for (i = 0; i < 6; i++) 
		{
			// A 25-bit rotation is one whole word plus 9 bits, so each new word is word n+1
			// shifted up 9 joined with the top 9 bits of word n+2, wrapping from word 7 to word 0.
			t_enkey_array[k++] = (short) (p[point+1] << 9 | ((p[point+2] & 0xFFFF) >>> 7));
			t_enkey_array[k++] = (short) (p[point+2] << 9 | ((p[point+3] & 0xFFFF) >>> 7)); 
			t_enkey_array[k++] = (short) (p[point+3] << 9 | ((p[point+4] & 0xFFFF) >>> 7));
			t_enkey_array[k++] = (short) (p[point+4] << 9 | ((p[point+5] & 0xFFFF) >>> 7));
			t_enkey_array[k++] = (short) (p[point+5] << 9 | ((p[point+6	] & 0xFFFF) >>> 7));
			t_enkey_array[k++] = (short) (p[point+6] << 9 | ((p[point+7	] & 0xFFFF) >>> 7)); 
			t_enkey_array[k++] = (short) (p[point+7] << 9 | ((p[point] & 0xFFFF) >>> 7));
			t_enkey_array[k++] = (short) (p[point] << 9 | ((p[point+1] & 0xFFFF) >>> 7));
			point += 8;
		}
		idea_ushort_to_uchar(t_enkey_array, k, enkey_array);
	}

	/**
	 * Multiplicative inverse modulo 65537 by the extended Euclidean algorithm; 0 means 65536,
	 * which is its own inverse and so maps back to 0. Example inv(2): 65537 = 32768*2 + 1 gives b2
	 * = -32768, the next remainder is 0, and adding 65537 yields 32769, since 2*32769 = 65538 ≡ 1.
	 */
	short inv(short xin)	
	{
		int n1, n2, q, r, b1, b2, t;  
		if ( xin == 0 )
		{
			b2 = 0; 
		}
		else
		{ 
			n1 = maxim ; n2 = xin & 0xFFFF; 
			b2 = 1; b1 = 0;                  
			do { r = (int) (n1 % n2); 
				q = (int) (n1 / n2); 
				if ( r == 0 )
				{ 
					// The coefficient can be negative, so it is moved into 0..65536 before the
					// truncation to short.
					if ( b2 < 0 ) b2 += maxim;  
				} 
				else
				{ 
					n1 = n2; n2 = r; t = b2; 
					b2 = b1 - q * b2; b1 = t; 
				} 
			}while (r != 0); 
		
		}
		return((short)b2); 
	}

	/**
	 * Builds the 52 decryption subkeys from the encryption schedule with rounds in reverse order.
	 * Multiplicative keys go through inv, additive keys are negated modulo 65536, and the two MA
	 * keys of the preceding encryption round are carried over unchanged.
	 */
	void gen_i_dekey(byte[] enkey_array, byte[] dekey_array)	
	{
		short[] t_enkey_array = new short[64]; 
		short[] t_dekey_array = new short[64]; 
		int point = 0;
		idea_uchar_to_ushort(enkey_array, 112, t_enkey_array);
	
		// Index 46 reaches the last round's MA keys (46, 47) and the output-transform keys (48 to
		// 51), which together form the first decryption round.
		point += 46;
		short k = 0;
		t_dekey_array[k++] = inv(t_enkey_array[point+2]);
		t_dekey_array[k++] = (short) (-t_enkey_array[point+3]);
		t_dekey_array[k++] = (short) (-t_enkey_array[point+4]);
		t_dekey_array[k++] = inv(t_enkey_array[point+5]);
		t_dekey_array[k++] = t_enkey_array[point];
		t_dekey_array[k++] = t_enkey_array[point+1];
		// Inner rounds take point+4 before point+3, swapping the additive keys because cip swaps
		// x2 and x3 at the end of each round; point steps 40, 34, … down to 4.
		point -= 6;
		for (short i = 0; i<7; i++) 
		{		
			t_dekey_array[k++] = inv(t_enkey_array[point+2]);
			t_dekey_array[k++] = (short) (-t_enkey_array[point+4]);
			t_dekey_array[k++] = (short) (-t_enkey_array[point+3]);
			t_dekey_array[k++] = inv(t_enkey_array[point+5]);
			t_dekey_array[k++] = t_enkey_array[point];
			t_dekey_array[k++] = t_enkey_array[point+1];
			if( i != 6 )
				point -= 6;
		}
		// Key words 0 to 3, the first round's input keys, become the decryption output transform.
		t_dekey_array[k++] = inv(t_enkey_array[0]);
		t_dekey_array[k++] = (short) (-t_enkey_array[1]);
		t_dekey_array[k++] = (short) (-t_enkey_array[2]);
		t_dekey_array[k++] = inv(t_enkey_array[3]);
		idea_ushort_to_uchar(t_dekey_array, k, dekey_array);
	}

	/**
	 * Multiplication modulo 65537, with 0 standing for 65536. For nonzero operands the residue is
	 * the low half of the 32-bit product minus the high half, plus 1 on borrow; for example,
	 * 2*32769 = 65538 has low 2 and high 1, giving 1. A zero operand means 65536 ≡ -1, so the
	 * result is 1 minus the other operand, modulo 65536.
	 */
	short mul(short first,  short second)	
	{
		int lx = 0;
		short x = 0;
		short low, high;
		if ( first != 0 )
		{
			if ( second != 0 )
			{
				lx = (first & 0xFFFF) * (second & 0xFFFF); 
				low = (short)(lx & 0xFFFF);
				high = (short)(lx >>> 16);
				x = (short) ((low & 0xFFFF) - (high & 0xFFFF));
				if ( (low & 0xFFFF) < (high & 0xFFFF) )
					x++; 
			}
			else 
			{
				x = (short) (1 - (first & 0xFFFF));
			}
		} 
		else
		{
			x = (short) (1 - (second & 0xFFFF)); 
		}
		return (x);
	}

	/**
	 * Runs one 8-byte block through eight rounds and the output transform using the first 52
	 * subkeys of key (104 bytes); the same routine decrypts when given gen_i_dekey output.
	 */
	void cip(byte[] indata, byte[] outdata, byte[] key)	
	{
		short[] t_indata = new short[4]; 
		short[] t_outdata = new short[4];	
		short[] t_key = new short[64]; 
		short[] p; 
		int point = 0;
		idea_uchar_to_ushort(indata, 8, t_indata);
		// Whatever outdata held is read here, but every word is overwritten before packing.
		idea_uchar_to_ushort(outdata, 8, t_outdata);
		idea_uchar_to_ushort(key, 104, t_key);
	
		int j;
		short t1, t2;
		short x1 = t_indata[0], 
			  x2 = t_indata[1], 
			  x3 = t_indata[2], 
			  x4 = t_indata[3]; 
		p = t_key;
		for (int i = 0; i<8; i++) 
		{ 
			j = 0;
			x1 = mul(x1, p[j++]);
			// Additions wrap modulo 65536 through short overflow.
			x2 += p[j++];
			x3 += p[j++];
			x4 = mul(x4, p[j++]);
			// The MA step combines the XORed halves with subkeys 5 and 6, and x2 and x3 end the
			// round swapped.
			t2 = (short) (x1 ^ x3);
			t2 = mul(t2, p[j++]);
			t1 = (short) (t2 + (x2 ^ x4));
			t1 = mul(t1, p[j++]);
			t2 = (short) (t1 + t2);
			x1 ^= t1;
			x4 ^= t2;
			t2 ^= x2;
			x2 = (short) (x3 ^ t1);
			x3 = t2;
			// move on to the next round's six subkeys
			p = java.util.Arrays.copyOfRange(p, 6, p.length-1);
		}
	
		// p now starts at subkey 48 of the original array, since six are dropped per round, so
		// point 0 to 3 are the output keys; x3 and x2 are taken in swapped order to undo the last
		// round's swap.
		t_outdata[0] = mul(x1, p[point++]);
		t_outdata[1] = (short) (x3 + p[point++]);
		t_outdata[2] = (short) (x2 + p[point++]); 
		t_outdata[3] = mul(x4, p[point++]);
		idea_ushort_to_uchar(t_outdata, 4, outdata); 
	}
	/**
	 * Encrypts indata_blk consecutive 8-byte blocks independently, rebuilding the subkey schedule
	 * from the 16-byte key on every call; both arrays must hold 8*indata_blk bytes.
	 */
	int ecb_encry_proc(byte[] indata, int indata_blk,  byte[] outdata, byte[] key)
	{
		byte[] inp = new byte[8];
		byte[] outp = new byte[8];
		byte []g_tempenkey = new byte[128]; //key's key.
		gen_i_enkey(key, g_tempenkey);
		
		for (int i = 0; i < indata_blk; i++)  
		{ 
				System.arraycopy(indata, i * 8, inp, 0, 8);
				System.arraycopy(outdata, i*8, outp, 0, 8);
			
				/*8 byte -> one group -> ide encode*/
				cip(inp, outp, g_tempenkey);
			
				/*save encode result*/
				System.arraycopy(outp, 0, outdata, i * 8, 8);	
		} 
	
		return RTN_OK;	
	}

	/**
	 * Same as ecb_encry_proc but with inverted subkeys, so cip decrypts.
	 */
	int ecb_decry_proc(byte[] indata, int indata_blk,  byte[] outdata, byte[] key)
	{
		byte[] inp = new byte[8];
		byte[] outp = new byte[8];
		byte[] g_tempenkey = new byte[128], //key's key.
		       g_tempdekey = new byte[128]; //key's key.
		gen_i_enkey(key, g_tempenkey);
		gen_i_dekey(g_tempenkey, g_tempdekey);
		for (int i = 0; i < indata_blk; i++)
		{ 
			System.arraycopy(indata, i * 8, inp, 0, 8);
			System.arraycopy(outdata, i*8, outp, 0, 8);
			cip(inp, outp, g_tempdekey);
			System.arraycopy(outp, 0, outdata, i*8, 8);
		} 
	
		return RTN_OK;
	}
	
	/**
	 * Encrypts one chunk keyed by the first 16 bytes of save_buf and returns 0 with the byte count
	 * in cipher_size[0]. It returns 0xC3 for a FIRST or MID chunk that is not exactly 4096 bytes,
	 * 0xC4 for a LAST or ONLY chunk over 4096, and 0xFF for an unknown status.
	 */
	int enc_message_sdbi(int c_status, byte[] plain_text, int plain_size, 
            byte[] cipher_text, int[] cipher_size, byte[] save_buf)
	{
		short  i, plain_len, round, 
				  tail_bytes, pad_bytes,
				  pad_zero_no, cfb_block;
		byte []last8bytes = new byte[10];
		byte[] kd_buf = new byte[64]; /* kd or mk key */
		
		// Padding work buffer sized like cipher_text, so cipher_text must have room for the padded
		// length.
		byte inbuf[] = new byte[cipher_text.length];
		
		System.arraycopy(save_buf, 0 , kd_buf, 0, 16 );	
		switch (c_status) 
		{
			case FIRST:
			{
				plain_len = (short) plain_size;
				if( plain_size == MAX_BLOCK_LEN )
				{
					// 4096/8 = 512 blocks, with no padding.
					round = (short) (plain_len / 8); 
				}
				else
				{
					inbuf = null;
					return 0xC3;
				}
				
				ecb_encry_proc(plain_text, round, cipher_text, kd_buf);
				cipher_size[0] = (int) MAX_BLOCK_LEN;
			}
			break;
	
			case MID:
			{
				plain_len = (short) plain_size;
				if( plain_size == MAX_BLOCK_LEN )
				{
					round = (short) (plain_len / 8); 
				}
				else
				{ 
					inbuf = null;
					return 0xC3;
				}
				
				ecb_encry_proc(plain_text, round, cipher_text, kd_buf);
				cipher_size[0] = (int) MAX_BLOCK_LEN;
			}
			break;
			
			case LAST:
			{
				plain_len = (short) plain_size;
				if( plain_size > MAX_BLOCK_LEN)
				{
					inbuf = null;
					return 0xC4;
				}
				/*** padding ***/
				// 0x01 followed by zero bytes
				cfb_block = 8;
				// One to eight pad bytes, never zero, so the 0x01 marker is always present: 13
				// bytes get 3 (0x01,0,0) for 16 in total, while 16 bytes get a whole extra block
				// of 8 for 24.
				pad_bytes = (short) (cfb_block - plain_len % cfb_block);
				pad_zero_no = (short) (pad_bytes - 1);
				
				tail_bytes = plain_len;
				for( i=0; i<tail_bytes; i++ )
				{
					inbuf[i] = plain_text[i];
				}
				inbuf[tail_bytes] = 1;
				
				for( i=0; i<pad_zero_no; i++ )
				{
					inbuf[i+tail_bytes+1] = 0;
				}
				ecb_encry_proc(inbuf, (pad_bytes + plain_len)/8, cipher_text, kd_buf);
				cipher_size[0] = (short) (pad_bytes + plain_len);
			}
			break;
	
			case ONLY:
			{
				plain_len = (short) plain_size;
				if( plain_size > MAX_BLOCK_LEN)
				{
					inbuf = null;
					return 0xC4;
				}
				/*** padding ***/
				// 0x01 followed by zero bytes
				cfb_block = 8;
				pad_bytes = (short) (cfb_block - plain_len % cfb_block);
				pad_zero_no = (short) (pad_bytes - 1);
				
				tail_bytes = plain_len;
				for( i=0; i<tail_bytes; i++ )
				{
					inbuf[i] = plain_text[i];
				}
				inbuf[tail_bytes] = 1;
				
				for( i=0; i<pad_zero_no; i++ )
				{
					inbuf[i+tail_bytes+1] = 0;
				}
				ecb_encry_proc(inbuf, (pad_bytes + plain_len)/8, cipher_text, kd_buf);
				cipher_size[0] = pad_bytes + plain_len;
			}
			break;
	
			default:
				inbuf = null;
				return 0xFF;
		}
	
		inbuf = null;
		return 0;
	}


	/**
	 * Decrypts one chunk after the same status checks. For LAST and ONLY it strips the padding,
	 * putting the unpadded length in plain_size[0] and the pad length in outZeroLength, or returns
	 * 0xC5 when no 0x01 appears in the last 8 bytes.
	 */
	int dec_message_sdbi(int c_status, byte[] plain_text, int[] plain_size, 
		                                                     byte[] cipher_text,  int cipher_size, byte[] save_buf)
	{
		short j, cipher_len=0, round, tempc, cfb_block;
		byte[] kd_buf = new byte[64]; /* kd or mk key */
		
		byte static_inbuf[] = new byte[cipher_text.length];
		byte inbuf[] = static_inbuf;
		System.arraycopy(save_buf, 0 , kd_buf, 0, 16 );	
		int ret = RTN_OK;
		switch (c_status) 
		{
			case FIRST:
			{
				cipher_len = (short) cipher_size;
				if( cipher_size == MAX_BLOCK_LEN )
				{
					round = (short) (cipher_len / 8);	
				}
				else
				{ 
					static_inbuf = null;
					ret = 0xC3;
					break;
				}
				ecb_decry_proc(cipher_text, round, plain_text, kd_buf);
				
				plain_size[0] = (int) MAX_BLOCK_LEN;
			}
			break;
	
			case MID:
			{
				cipher_len = (short) cipher_size;
				if( cipher_size == MAX_BLOCK_LEN )
				{
					round = (short) (cipher_len / 8);	
				}
				else
				{ 
					static_inbuf = null;
					ret = 0xC3;
					break;
				}
				
				ecb_decry_proc(cipher_text, round, plain_text, kd_buf);
				
				plain_size[0] = (int) MAX_BLOCK_LEN;
			}
			break;
			
			case LAST:
			{
				cipher_len = (short) cipher_size;
				if( cipher_size <= MAX_BLOCK_LEN)
				{
					round = (short) ((cipher_len) / 8);	
				}
				else
				{
					static_inbuf = null;
					ret = 0xC4;
					break;
			
				}
				ecb_decry_proc(cipher_text, round, inbuf, kd_buf); 
				
				cfb_block = 8;
				j = 0;
				// Scans back from the last byte while j counts bytes passed before the 0x01
				// marker, so tempc ends at the marker's index, which equals the plaintext length.
				// Example: 16 bytes ending 0x01,0,0 stop at index 13 with j = 2, giving plain_size
				// 13 and outZeroLength 3.
				tempc = (short) (cipher_len - 1);
				//short型变量返回负数时报错
				while (inbuf[tempc] != 1)
				{
					j++;
					if (j == cfb_block)  
					{
						return 0xC5;
					}
					else
					{
						tempc--;
					}
				}/*辨认padding字串的方法*/
				plain_size[0] = (int) tempc;	
				outZeroLength = j+1;
				System.arraycopy(inbuf, 0, plain_text, 0, plain_size[0]);
			}
			break;
	
			case ONLY:
			{
				cipher_len = (short) cipher_size;
				if( cipher_size <= MAX_BLOCK_LEN)
				{
					round = (short) ((cipher_len) / 8);	
				}
				else
				{
					static_inbuf = null;
					ret = 0xC4;
					break;
			
				}
				ecb_decry_proc(cipher_text, round, inbuf, kd_buf); 
				
				cfb_block = 8;
				j = 0;
				// Same padding scan as the LAST case.
				tempc = (short) (cipher_len - 1);
				while (inbuf[tempc] !=1)
				{
					j++;
					if (j == cfb_block)  
					{
						static_inbuf = null;
						return 0xC5;
					}
					else 
					{
						tempc--;
					}	
				}/*辨认padding字串的方法*/
				plain_size[0] = (int) tempc;
				outZeroLength = j+1;
				System.arraycopy(inbuf, 0, plain_text, 0, plain_size[0]);
			}	
			break;
			
			default:
				static_inbuf = null;
				ret = 0xFF;
				break;
		}
	
		static_inbuf = null;
		return ret;
	}

	/**
	 * Checks the arguments before calling enc_message_sdbi, where 0x1000 equals MAX_BLOCK_LEN;
	 * returns 0 or the inner error code.
	 */
	int Enc_Message_SDBI(int status,
			                       byte[] plain_text,
			                       int plain_size,
			                       byte[] cipher_text,
			                       int[] cipher_size,
			                       byte[] key)
	{
			int cipher_len = 0 ;
			int kdormk = 1 ;
			short func_serial = E_M_S ;
    /* Check for parameters */
	    if ( status == FIRST || status == MID )
	    {
		      if ( plain_size != 0x1000 )
		   	    return 0xC3;
		   }
	    if ( status == LAST || status == ONLY )
		    if ( plain_size > 0x1000 )
			    return 0xC4;
			    
	    int ret_val ;

			if ( ( ret_val = enc_message_sdbi(status, plain_text, plain_size, cipher_text, cipher_size, key ) ) != 0 )
				return ret_val;

    	/* Function succeeds */
    	return 0;
    	
	}

	/**
	 * Rejects with 0xC9 a ciphertext length that is not whole blocks, or a FIRST or MID chunk
	 * other than 4096 bytes; rejects with 0xC4 a LAST or ONLY chunk over 4096.
	 */
	int Dec_Message_SDBI(int status,
			                       byte[] plain_text,
			                       int[] plain_size,
			                       byte[] cipher_text,
			                       int cipher_size,
			                       byte[] key)
	{
			int plain_len = 0 ;
			
			short func_serial = Dec_M_S ;
    /* Check for parameters */
    if ( ( cipher_size % 8 ) != 0 )
        return 0xC9;
	    if ( ( status == FIRST || status == MID )&& ( cipher_size != 0x1000 ) )
	      return 0xC9;
	    if ( ( status == LAST || status == ONLY )&& ( cipher_size > 0x1000 ) )
	    	return 0xC4;

		    int ret_val ;
		if ( ( ret_val = dec_message_sdbi(status, plain_text, plain_size, cipher_text, cipher_size, key ) ) != 0 )
			return ret_val;

		/* Function succeeds */
    return 0;
    	
  }

/**
 * Encrypts inputLen bytes into output under a 16-byte key, returning 0 or 0x01. Up to 4096 bytes
 * go as one ONLY chunk. Longer input is split into a FIRST chunk of 4096, MID chunks of 4096 while
 * more than 4096 remain, and a LAST chunk of 1 to 4096 bytes carrying the padding; 10000 bytes go
 * as 4096, 4096 and 1808, padded to 1816, for 10008 output bytes.
 */
int CSP_SDBIEncrypt(byte[] output, byte[] input, int inputLen, byte[] SDBIKey, int SDBIKeyLen)
{
    int[] outputLen_ = new int[1];
    if (SDBIKeyLen != 16) return 0x01;
    if (inputLen <= 0x1000)
    {
        int inputLen_ = (int)inputLen;
        int retWord = Enc_Message_SDBI(ONLY, input, inputLen_, output, outputLen_, SDBIKey);
        if (retWord != 0) return 0x01;
    }
    else
    {
        int bytesLeft = inputLen;
        int bytesOver = 0;
        // The chunk routines address their arrays from index 0, so the tails of input and output
        // from bytesOver are copied into fresh arrays and copied back after each call.
        byte[] inputTmp = new byte[input.length - bytesOver];
        byte[] outputTmp = new byte[output.length - bytesOver];
        System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
        System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
        int retWord = Enc_Message_SDBI(FIRST, inputTmp, 0x1000, outputTmp, outputLen_, SDBIKey);
        System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
        System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
        if (retWord != 0) return 0x01;
        bytesLeft -= 0x1000;
        bytesOver += 0x1000;
        while (bytesLeft > 0x1000)
        {
            inputTmp = new byte[input.length - bytesOver];
            outputTmp = new byte[output.length - bytesOver];
            System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
            System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
            
            retWord = Enc_Message_SDBI(MID, inputTmp, 0x1000, outputTmp, outputLen_, SDBIKey);
            System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
            System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
            
            if (retWord != 0) return 0x01;
            bytesLeft -= 0x1000;
            bytesOver += 0x1000;
        }
        inputTmp = new byte[input.length - bytesOver];
        outputTmp = new byte[output.length - bytesOver];
        System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
        System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
        retWord = Enc_Message_SDBI(LAST, inputTmp, bytesLeft, outputTmp, outputLen_, SDBIKey);
        System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
        System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
        
        if (retWord != 0) return 0x01;
        bytesLeft -= 0x1000;
        bytesOver += (int)outputLen_[0];
    }
    return 0x00;
}

/**
 * Decrypts with the same chunking as CSP_SDBIEncrypt. Chunk edges need not match those used to
 * encrypt, because ECB blocks are independent and padding sits only in the final block: 8200 bytes
 * decrypt as 4096, 4096 and a LAST chunk of 8, though encryption produced 4096 and 4104.
 */
int CSP_SDBIDecrypt(byte[] output, byte[] input, int inputLen, byte[] SDBIKey, int SDBIKeyLen)
{
    int[] outputLen_ = new int[1];
    if (SDBIKeyLen != 16) return 0x01;
    if (inputLen <= 0x1000)
    {
        int inputLen_ = (int)inputLen;

        int retWord = Dec_Message_SDBI(ONLY, output, outputLen_, input, inputLen_, SDBIKey);
        if (retWord != 0) return 0x01;
    }
    else
    {
        //进行解密
        int bytesLeft = inputLen;
        int bytesOver = 0;
        byte[] inputTmp = new byte[input.length-bytesOver];
        byte[] outputTmp = new byte[output.length - bytesOver];
        System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
        System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
        int retWord = Dec_Message_SDBI(FIRST, outputTmp, outputLen_, inputTmp, 0x1000, SDBIKey);
        System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
        System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
        if (retWord != 0) return 0x01;
        bytesLeft -= 0x1000;
        bytesOver += 0x1000;
        while (bytesLeft > 0x1000)
        {
            inputTmp = new byte[input.length - bytesOver];
            outputTmp = new byte[output.length - bytesOver];
            System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
            System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
            retWord = Dec_Message_SDBI(MID, outputTmp, outputLen_, inputTmp, 0x1000, SDBIKey);
            System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
            System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
            if (retWord != 0) return 0x01;
            bytesLeft -= 0x1000;
            bytesOver += 0x1000;
        }
        inputTmp = new byte[input.length - bytesOver];
        outputTmp = new byte[output.length - bytesOver];
        System.arraycopy(input, bytesOver, inputTmp, 0, inputTmp.length);
        System.arraycopy(output, bytesOver, outputTmp, 0, outputTmp.length);
        retWord = Dec_Message_SDBI(LAST, outputTmp, outputLen_, inputTmp, bytesLeft, SDBIKey);
        System.arraycopy(outputTmp, 0, output, bytesOver, outputTmp.length);
        System.arraycopy(inputTmp, 0, input, bytesOver, inputTmp.length);
        if (retWord != 0) return 0x01;
        bytesLeft -= 0x1000;
        bytesOver += (int)outputLen_[0];
    }
    return 0x00;
}

/**
 * Any nonzero CSP result becomes RTN_ERR.
 */
int Crypt_Enc_Data_S(byte[] indata, int indataSize, byte[] outdata, byte[] sdbiKey)
{
	int rtn_code = CSP_SDBIEncrypt(outdata, indata, indataSize, sdbiKey, 16);
	if(rtn_code != RTN_OK) return RTN_ERR;
	return RTN_OK;
}

int Crypt_Dec_Data_S(byte[] indata, int indataSize, byte[] outdata, byte[] sdbiKey)
{
	int rtn_code = CSP_SDBIDecrypt(outdata, indata, indataSize, sdbiKey, 16);
	if(rtn_code != RTN_OK) return RTN_ERR;
	return RTN_OK;
}
/**
 * Output room is the input length rounded down to a multiple of 8, plus 8: 13 bytes give 16 and 16
 * give 24, matching the padded size CSP_SDBIEncrypt writes.
 */
public byte[] SDBIEncryptData(byte[] byteInData, byte[] byteKey)
	{
        	byte[] outdata = null;
        	int len = byteInData.length / 8*8+8;
        	outdata = new byte[len];
        	Crypt_Enc_Data_S(byteInData, byteInData.length, outdata, byteKey);
		return outdata;
	}

/**
 * Decrypts into a buffer the size of the ciphertext, then keeps all but the pad bytes counted in
 * outZeroLength; returns null when decryption reports an error.
 */
public byte[] SDBIDecryptData(byte[] byteInData, byte[] byteKey)
	{
        	byte[] outdataTmp = null,outdata;
        	int len = 0;
        	outdataTmp = new byte[byteInData.length];
        	if(Crypt_Dec_Data_S(byteInData, byteInData.length, outdataTmp, byteKey) != RTN_OK) return null;

        	len = byteInData.length - outZeroLength;
        	outdata = new byte[len];
        	System.arraycopy(outdataTmp, 0, outdata, 0, len);
        	// Cleared so the next decryption starts from zero.
        	outZeroLength = 0;
		return outdata;
	}
}
