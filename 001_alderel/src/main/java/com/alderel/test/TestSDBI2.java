/*
 * Decrypts the files made by `TestSDBI`. For index n, `run` reads the key from `f:/1/n.txt`,
 * decrypts each line of `f:/1/n.bid` and appends the bytes to `f:/2/n.txt`. `main` calls `run`
 * directly for indices 0 to 99, so the files are handled one after another in the calling thread.
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.util.encoders.Base64;

/**
 *
 * 解密
 */
public class TestSDBI2 extends Thread
{


    private int filenameNum;
	public TestSDBI2(int filenameNum)
	{
		this.filenameNum = filenameNum;

    }
	
	/**
	 * Number of file indices `main` processes: 0 to 99.
	 */
	private static int num = 100;


    @Override
    public void run() {
        javasafeengine jse = new javasafeengine();

        File file = new File("f:/1/"+filenameNum+".txt");
        byte[] bkey = readFile(file);
        // A missing key file yields null from `readFile`, and that index is skipped with no output
        // file.
        if (bkey == null) {
            return;
        }

        String keyStr = new String(bkey);
        byte[] bmsg=new byte[10240];

        // 创建文件
        FileInputStream fi =null;
        FileOutputStream output = null;
        InputStream input = null;
        InputStreamReader inputReader = null;
        BufferedReader bufferedReader = null;
        try {
            input = new FileInputStream("f:/1/"+filenameNum+".bid");
            output = new FileOutputStream("f:/2/"+filenameNum+".txt");

            inputReader = new InputStreamReader(input);
            bufferedReader = new BufferedReader(inputReader);
            String strIndata=null ;

            while ((strIndata = bufferedReader.readLine()) != null) {
                // Each line is one encrypted chunk, so the decrypted pieces are written back in
                // their original order.
                byte[] buffer=decrypt(strIndata, keyStr);
                output.write(buffer);

                buffer=null;
            }
        } catch (Exception e) {

            e.printStackTrace();

        } finally {

            try {
                if (bufferedReader != null) bufferedReader.close();
                if (inputReader != null) inputReader.close();
                if (input != null) input.close();
                if (output != null) output.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

	public  static void main(String[] args) {

		long start = System.currentTimeMillis();
		System.out.print("线程开始");
		for(int i=0;i<num;i++){
			TestSDBI2 t =new TestSDBI2(i);
			t.run();
		}

		long end = System.currentTimeMillis();
		System.out.println("UseTime:"+(end-start)/1000.0);

		System.out.println("线程结束");
	}

    /**
     *数据解密
     */
    public byte[] decrypt(String src, String key)
            throws Exception
    {
        byte[] result = null;
        try
        {
            if (StringUtils.isEmpty(src)) {
                throw new Exception("输入字符数据串，不可为空！");
            }
            if (StringUtils.isEmpty(key)) {
                throw new Exception("输入对称密码串，不可为空！");
            }

            javasafeengine oSE = new javasafeengine();

            // 解密数据
            result = oSE.decrypt(oSE.base64Decode(src),
                    oSE.base64Decode(key),
                    "SDBI",
                    "SunJCE");

            result = Base64.decode(result);
            return result;
        }
        catch (Exception ex)
        {
            throw new Exception(ex);
        }

    }

    /**
     * Sizes the buffer from `available()` and keeps reading until that many bytes are in; any
     * exception prints a trace and returns null.
     */
    public static byte[] readFile(File file)
    {
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[fis.available()];
            int pos = 0;
            int len = fis.available();
            int len2 =fis.read(buffer,pos,len);
            len = len - len2;
            pos = pos + len2;
            while(len > 0)
            {
                len2 = fis.read(buffer,pos,len);
                len = len - len2;
                pos = pos + len2;
            }
            fis.close();

            return buffer;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
