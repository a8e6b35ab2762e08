/*
 * Carries a raw query string as an IRequest and returns it unchanged from toString.
 */
package com.melmefen.tests;

import com.melmefen.ajax.IRequest;

class TestRequest implements IRequest{

	private String request;
		
	public TestRequest(String request){
		this.request = request;
	}
	
	public String toString(){
		return this.request;
	}
	
}
