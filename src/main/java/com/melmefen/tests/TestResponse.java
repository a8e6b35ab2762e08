/*
 * IResponse that copies the whole response stream to standard output in 1024-byte chunks. It keeps
 * no parsed objects, so getResponseObjects returns null.
 */
package com.melmefen.tests;

import com.melmefen.ajax.IResponse;
import com.melmefen.ajax.IResponseObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

class TestResponse implements IResponse{

	public TestResponse(){}

	@Override
	public void parse(InputStream in) {
		OutputStream os = System.out;
		byte[] buf = new byte[1024];
		int len = 0;
		
		try {
			// read returns -1 at end of stream, and only the len bytes actually read are written.
			while(-1 != (len = in.read(buf)) ){
				os.write(buf, 0, len);
			}
		} catch (IOException ioe) {
			throw new RuntimeException("error reading stream", ioe);
		}
		
	}

	@Override
	public ArrayList<IResponseObject> getResponseObjects() {
		return null;
	}
	
}
