package com.melmefen.ajax;

/**
 * 
 * Implementation of IRequest interface
 * Simple POST request
 * 
 *
 */
public class PostStringRequest implements IRequest {

	private String	request;

	/**
	 * Holds the whole POST body, such as "querytype=reboot&k=" plus a key. toString returns it
	 * unchanged.
	 */
	public PostStringRequest(String request) {
		this.request = request;
	}

	@Override
	public String toString() {
		return this.request;
	}
}
