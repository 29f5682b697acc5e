package com.alderel.test;

import java.io.File;
import java.io.IOException;

public class CreateSM2Cert {
    public byte[] getPublicKeyFromCertSM2(byte[] cert_sm2)
    throws IOException{
    	    throw new Error("Unresolved compilation problem: \n\tSyntax error on token \"}\", delete this token\n");
    }

	public static void main(String[] args) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tCert cannot be resolved to a type\n\tSyntax error on token \"}\", { expected\n");
    }

	public static byte[] readFile(File file) {
		throw new Error("Unresolved compilation problems: \n\tSyntax error on tokens, delete these tokens\n\te cannot be resolved\n\tSyntax error, insert \"}\" to complete Block\n");
	}

}
