package com.alderel.test;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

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
        throw new Error("Unresolved compilation problem: \n\tSyntax error on token \"}\", delete this token\n");
    }

    public static void main(String[] args) {
        throw new Error("Unresolved compilation problems: \n\tSyntax error on token \"}\", delete this token\n\tSyntax error, insert \"enum Identifier\" to complete EnumHeader\n\tSyntax error, insert \"EnumBody\" to complete BlockStatement\n");
    }

	private static String getInput(String tips) {
      		throw new Error("Unresolved compilation problems: \n\tsPin cannot be resolved to a variable\n\tsPin cannot be resolved to a variable\n\tSyntax error on token \"}\", delete this token\n\tSyntax error, insert \"enum Identifier\" to complete EnumHeader\n\tSyntax error, insert \"EnumBody\" to complete BlockStatement\n");
	}

	private static String readUserInput() throws IOException {
	
		throw new Error("Unresolved compilation problems: \n\tis_reader cannot be resolved to a variable\n\tis_reader cannot be resolved to a variable\n\tSyntax error on token \"}\", { expected\n");
	}
	
}
