/*
 * Encrypts one file into several copies in parallel. `main` asks for a file, a Base64 key and a
 * count n, then starts n threads. Thread i writes `f:/1/i.bid` and then the key to `f:/1/i.txt`. A
 * `CountDownLatch` of n lets `main` wait for every thread before printing the elapsed seconds.
 */
package com.alderel.test;

import com.alderel.safeengine.javasafeengine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.util.encoders.Base64;

public class TestSDBI extends Thread
{
	
	
	private CountDownLatch threadsSignal;
	private String snum;
	private  String filepath;
	private String skey;
	public TestSDBI(CountDownLatch threadsSignal,String snum,String filepath,String skey)
	{
		this.threadsSignal = threadsSignal;
		this.snum = snum;
		this.filepath = filepath;
		this.skey = skey;	
	}

    @Override
    public void run() {
        javasafeengine jse = new javasafeengine();
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(filepath);
            output = new FileOutputStream("f:/1/"+snum+".bid");
            // The file is read in chunks of up to 10240 bytes; each chunk becomes exactly one
            // output line.
            byte[] bmsg = new byte[10240];
            int len;
            // 每块一行：块的Base64经SDBI加密后再Base64，即TestSDBI2.decrypt读回的格式
            while ((len = input.read(bmsg)) > 0) {
                byte[] chunk = new byte[len];
                System.arraycopy(bmsg, 0, chunk, 0, len);
                // Only the first `len` bytes are copied, so a short last read does not carry stale
                // bytes from the previous chunk.
                byte[] enc = jse.encrypt(Base64.encode(chunk), jse.base64Decode(skey), "SDBI", "SunJCE");
                output.write((jse.base64Encode(enc) + "\n").getBytes());
            }
            // The key file is written only after every chunk was encrypted; an exception skips it.
            FileOutputStream keyOutput = new FileOutputStream("f:/1/"+snum+".txt");
            keyOutput.write(skey.getBytes());
            keyOutput.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Counting down in `finally` means `await` in `main` still returns when a thread
            // fails.
            threadsSignal.countDown();
        }
    }

    public static void main(String[] args) {
        String filepath = getInput("输入要加密的文件:");
        String skey = getInput("输入SDBI密钥(Base64):");
        // If input cannot be read, `getInput` returns null and `parseInt` throws, ending `main`
        // before any thread starts.
        int n = Integer.parseInt(getInput("输入文件份数:"));
        CountDownLatch threadsSignal = new CountDownLatch(n);
        long start = System.currentTimeMillis();
        System.out.print("线程开始");
        for (int i = 0; i < n; i++) {
            new TestSDBI(threadsSignal, String.valueOf(i), filepath, skey).start();
        }
        try {
            threadsSignal.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        System.out.println("UseTime:"+(end-start)/1000.0);
        System.out.println("线程结束");
    }

	private static String getInput(String tips) {
		String sPin = null;
		System.out.print(tips);
		try {
			sPin = readUserInput();
		}
		catch (Exception e) {
			System.out.println("Read user input error.");
			return null;
		}
		System.out.println();
		return sPin;
	}

	private static String readUserInput() throws IOException {
	
		InputStreamReader is_reader = new InputStreamReader(System.in);
		String sRet = (new BufferedReader(is_reader)).readLine();
		System.out.println();
		return sRet;
	}
	
}
