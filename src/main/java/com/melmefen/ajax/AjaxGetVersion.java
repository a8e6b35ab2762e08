/*
 * Reads a device's firmware version over HTTP in two POSTs: a login with user name and password
 * hash that returns session key k, then a getsystem query carrying that key. The version attribute
 * of the reply is stored on the Host. run returns false and leaves a message for getError on a
 * connection failure or an error reply.
 */
package com.melmefen.ajax;

import com.melmefen.models.Host;
import com.melmefen.net.HttpProvider;

/**
 * AJAX. Getting version of firmware
 *
 */
public class AjaxGetVersion {

	private Host	host;
	private String	error;

	public AjaxGetVersion(Host host) {
		this.host = host;
	}

	public boolean run() {
		String sessKey = null;

		// Authorization request
		HttpProvider http = new HttpProvider(this.host);

		IRequest request = new PostStringRequest(new StringBuilder().append("querytype=auth&name=")
				.append(this.host.getUserName()).append("&h=")
				.append(this.host.getUserPasswordHash()).toString());
		IResponse response = new XMLResponse();

		XMLResponseObject resp;
		try {
			http.post(request, response);

		} catch (Exception e) {
			this.error = new StringBuilder().append("Error connection: ")
					.append(e.getMessage()).toString();
			return false;
		}

		// Only the first parsed object of each reply is examined.
		resp = (XMLResponseObject) response.getResponseObjects().get(0);
		String nm = resp.getName();

		if (nm.equals("error")) {
			this.error = resp.getAttribute("type");
			return false;
		} else if (nm.equals("user")) {
			// A reply that is neither error nor user leaves sessKey null, and StringBuilder then
			// sends the text k=null.
			sessKey = resp.getAttribute("k");
		}

		// Sending request for version
		request = new PostStringRequest(new StringBuilder().append("querytype=getsystem&k=")
				.append(sessKey).toString());
		response = new XMLResponse();

		try {
			http.post(request, response);
		} catch (Exception e) {
			this.error = new StringBuilder().append("Error connection: ")
					.append(e.getMessage()).toString();
			return false;
		}

		resp = (XMLResponseObject) response.getResponseObjects().get(0);
		nm = resp.getName();

		if (nm.equals("error")) {
			this.error = resp.getAttribute("type");
			return false;
		}

		// A reply of another kind still returns true, leaving the host's version as it was.
		if (nm.equals("system")) {
			this.host.setVersion(resp.getAttribute("version"));
		}

		return true;
	}

	public String getError() {
		return error;
	}
}
