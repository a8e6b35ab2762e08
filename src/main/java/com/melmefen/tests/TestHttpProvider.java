/*
 * Sends hand-written query strings to a host through HttpProvider and reads XML responses. Test1
 * runs a two-step exchange: an auth query whose user element yields attribute k, then a getsystem
 * query carrying that k. It prints the version or the error type. post fills each XMLResponse, and
 * the first response object decides the branch. Any exception is rethrown wrapped in a
 * RuntimeException.
 */
package com.melmefen.tests;

import com.melmefen.ajax.IResponse;
import com.melmefen.ajax.XMLResponse;
import com.melmefen.ajax.XMLResponseObject;
import com.melmefen.models.Host;
import com.melmefen.net.HttpProvider;

public class TestHttpProvider {
	
	private static void Test0(){
		try {
			
			Host host = new Host("test", "192.168.1.190", 80, false);
			
			HttpProvider http = new HttpProvider(host);
			
			TestRequest request = new TestRequest("querytype=getsystem&k=3805327448");
			
			IResponse response = new XMLResponse();			
			
			// No post is made, so this prints what a new XMLResponse holds before any parsing.
			System.out.println( response.getResponseObjects() );
			
			
		} catch ( Exception e ) {
			throw new RuntimeException("error test", e);
		}
	}
	
	private static void Test1(){
		try {
			
			Host host = new Host("test", "192.168.1.190", 80, false);
			
			// k stays null unless the first reply is a user element. In that case string
			// concatenation sends the text null as k in the second query.
			String k = null;
			
			HttpProvider http = new HttpProvider(host);
			
			TestRequest request = new TestRequest("querytype=auth&name=guest&h=PASSWORD_HASH");
			
			IResponse response = new XMLResponse();
			http.post(request, response);
			XMLResponseObject ro = (XMLResponseObject) response.getResponseObjects().get(0);
			
			String roName = ro.getName();
			if( roName.equals("error")){
				System.out.println( ro.getAttribute("type") );
			}else 
			if( roName.equals("user")){
				k = ro.getAttribute("k");
				System.out.println( "k=" + k );
			}

			request = new TestRequest("querytype=getsystem&k=" + k);
			response = new XMLResponse();
			http.post(request, response);
			XMLResponseObject ro1 = (XMLResponseObject) response.getResponseObjects().get(0);
			
			String roName1 = ro1.getName();
			if( roName1.equals("error")){
				System.out.println( ro1.getAttribute("type") );
			}else 
			if( roName1.equals("system")){
				System.out.println( "version: " + ro1.getAttribute("version") );
			}			
		} catch ( Exception e ) {
			throw new RuntimeException("error test", e);
		}
	}
	
	public static void main(String[] args) {
		Test1();
	}
}
