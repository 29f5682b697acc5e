package com.alderel.test;

/**
 * Runs the `TestSDBI2` decryption for indices 0 to 38 at once, one thread per index. It joins each
 * thread and prints the elapsed seconds.
 */
public class TestSDBI3 extends Thread
{

    private int filenameNum;
    public TestSDBI3(int filenameNum)
    {
        this.filenameNum = filenameNum;


    }



    private static int num = 39;



    @Override
    public void run() {
        // Runs the `TestSDBI2` work inside this thread, so the 39 indices proceed concurrently.
        new TestSDBI2(filenameNum).run();
    }

    public  static void main(String[] args) {
        long start = System.currentTimeMillis();
        System.out.print("线程开始");
        TestSDBI3[] threads = new TestSDBI3[num];
        for (int i = 0; i < num; i++) {
            threads[i] = new TestSDBI3(i);
            threads[i].start();
        }
        for (int i = 0; i < num; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        long end = System.currentTimeMillis();
        System.out.println("UseTime:"+(end-start)/1000.0);
        System.out.println("线程结束");
    }


}
