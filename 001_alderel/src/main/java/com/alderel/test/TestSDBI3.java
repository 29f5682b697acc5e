package com.alderel.test;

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
        throw new Error("Unresolved compilation problem: \n\tSyntax error on token \"}\", delete this token\n");
    }

    public  static void main(String[] args) {
        throw new Error("Unresolved compilation problem: \n\tSyntax error on token \"}\", { expected\n");
    }


}
